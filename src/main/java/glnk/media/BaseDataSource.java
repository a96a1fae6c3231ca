/*
 * Base class for the Java data sources. Subclasses must implement release and getStreamingType;
 * every other operation defaults to -1 for int results, false for mute queries, or doing nothing,
 * so a subclass overrides only what it supports.
 */
package glnk.media;

/*
 * Java层数据源基类，所有的数据源都继承自该基类
 * */
public abstract class BaseDataSource {

    public int start(){
        return -1;
    }

    public void stop(){
    }

    public abstract void release();

    abstract int getStreamingType();

    int setPlayerDataSource(long playerContext) {
        return -1;
    }

    void seekTo(int msec) {
    }

    int getDuration() {
        return -1;
    }

    int speed(int local_remote, int speed) {
        return -1;
    }

    boolean isSpeakerMute() {
        return false;
    }

    int setSpeakerMute(boolean mute) {
        return -1;
    }

    boolean isMicrophoneMute() {
        return false;
    }

    int setMicrophoneMute(boolean mute) {
        return -1;
    }
}
