/*
 * Requests the list of cloud-stored files for a device through native code and passes the replies
 * to an AliOSSMgrCb. requestFileList starts a listing and nextList asks for the following batch.
 * Native code answers through the two private callbacks: one response per batch plus one call per
 * file. release frees the native side and drops the callback.
 */
package glnk.cloud;

import java.lang.ref.WeakReference;

public class GlnkAliOSSMgr {
	
	private long mNativeContext;
    private AliOSSMgrCb mgrCb;
    
    public GlnkAliOSSMgr(AliOSSMgrCb cb) {
    	mNativeContext = 0;
    	mgrCb = cb;
		
		native_setup(new WeakReference<GlnkAliOSSMgr>(this));
	}
    
    /*
    comId、fromFileID 传 null 时按空串处理
	comId: 用户id
	gid: 设备gid
	fromFileID: 从这个文件名开始，一般传空串
	listSize: 单次请求的列表数量
	*/   
    public int requestFileList(String comId, String gid, String fromFileID, int listSize){
    	return native_requestFileList(comId==null?"":comId, gid,
    			fromFileID==null?"":fromFileID, listSize);
	}
    
    // 请求下一组列表
    public int nextList(){
    	return native_nextList();
    }
    
    public int stopFileListReq(){
    	return native_stopFileListReq();
    }
	
    /**
     * Clears mgrCb after native_release, so the private callbacks must not be called after this.
     */
    public void release(){
    	native_release();
    	mgrCb = null;
    }
    
    @SuppressWarnings("unused")
	private void _onFileListResp_(int result, int listSize, String ossDevPath){
    	mgrCb.onFileListResp(result, listSize, ossDevPath);
    }
    
    @SuppressWarnings("unused")
	private void _onFileListItem_(String fileName, int fileLength){
    	mgrCb.onFileListItem(fileName, fileLength);
    }
    
	private final native int native_requestFileList(String comId, String gid, 
			String fromFileID, int listSize);
	
	private final native int native_nextList();
	
	private final native void native_release();
	
	private final native int native_stopFileListReq();
    
    private final native void native_setup(Object libossmgr_this);
}
