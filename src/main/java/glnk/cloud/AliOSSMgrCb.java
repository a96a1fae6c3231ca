package glnk.cloud;

/**
 * Default no-op callbacks; subclass and override only what is needed.
 */
public class AliOSSMgrCb {

	// 返回请求列表响应结果
	// result: 0:成功(表示最后一条list,有效listSize) ; 其他情况,失败
	// listSize: 本次返回多少条记录
	// ossDevPath: oss指定设备+通道,对应下一个参数的绝对路径的parent (返回成功才有)
	public void onFileListResp(int result, int listSize, String ossDevPath){
		
	}

	// 返回list列表 每个条目
	// fileName: 录像文件的文件名
	// 返回图片文件 没有文件长度 以 -1 传递
	public void onFileListItem(String fileName, int fileLength){
		
	}
}
