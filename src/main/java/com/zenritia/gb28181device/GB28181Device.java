package com.zenritia.gb28181device;

/**
 * Every method here is static and tied to one native library, so the class holds no state per
 * object.
 */
public class GB28181Device {
    static {
        System.loadLibrary("gb28181device");
    }

    // 定义设备运行状态值
    /**
     * These codes are the state values seen in notifyCallback and returned by getCallState. They
     * are shared with the native library, so renumbering any of them would change the meaning of
     * every state it reports.
     */
    public static final int PUEVT_NULL = 0;
    public static final int PUEVT_REGING = 1;
    public static final int PUEVT_REG_PASS = 2;
    public static final int PUEVT_REG_FAIL = 3;
    public static final int PUEVT_CALL_IN = 4;
    public static final int PUEVT_CALL_OUT = 5;
    public static final int PUEVT_AUTH_REQ = 6;
    public static final int PUEVT_AUTH_PASS = 7;
    public static final int PUEVT_AUTH_FAIL = 8;
    public static final int PUEVT_TIMEOUT = 9;
    public static final int PUEVT_M_TIMEOUT = 10;
    public static final int PUEVT_M_DTMF = 11;
    public static final int PUEVT_S_DTMF = 12;
    public static final int PUEVT_ALERT = 13;
    public static final int PUEVT_CONNECT = 14;
    public static final int PUEVT_REINVITE = 15;
    public static final int PUEVT_HANGUP = 16;
    public static final int PUEVT_BUSY = 17;
    public static final int PUEVT_CANCEL_FINISH = 18;
    public static final int PUEVT_CALL_TERMINATE = 19;
    public static final int PUEVT_TMEP_UNAVAILABLE = 20;
    public static final int PUEVT_CALL_FORBIDDEN = 21;
    public static final int PUEVT_ERROR = 22;
    public static final int PUEVT_LINE_FREE = 23;

    /***********************************************************************************************
     ** @FunctionName: start
     ** @Description : 初始化并运行gb28181设备
     ** @Param        : local_ip      [IN]    --本地设备的ip，不允许为空
     **                local_port    [IN]    --本地设备的端口，在Linux下可以为0，此时由系统自动分配端口
     **                user_name     [IN]    --本地设备的用户名，须规范化，否则程序运行时可能出错
     **                password      [IN]    --本地设备的密码
     **                server_id     [IN]    --对端设备的id，如其他IPC或PC端的id，用于请求注册；不需要进行注册时可以设置为null
     **                server_domain [IN]    --对端设备的域
     **                server_ip     [IN]    --对端设备的IP，直接音视频通话时使用
     **                server_port   [IN]    --对端设备的端口，直接音视频通话时使用
     **                server_pwd    [IN]    --对端设备的密码，如其他IPC或PC端的密码，用于请求注册；不需要进行注册时可以设置为null
     **                net_type      [IN]    --网络类型，当用于注册时有效
     **                exp_sec       [IN]    --过期时间，当用于注册时有效
     **                audio_enc     [IN]    --音频编码类型，当前仅支持PCMA
     **                video_enc     [IN]    --视频编码类型，目前支持H264和H265
     **                audio_rate    [IN]    --音频采样率，目前仅支持16000
     **                audio_ptime   [IN]    --音频打包间隔，目前仅支持PCMA 20ms、PCMA 40ms以及ACC
     ** @Return       : > 0，设备初始化运行成功; 其他，失败 
     **                
     ***********************************************************************************************/
    public static native int start(String local_ip, int local_port, String user_name, String password, String server_id,
                                   String server_domain, String server_ip, String server_port, String server_pwd, int net_type,
                                   int exp_sec, int audio_enc, int video_enc, int audio_rate, int audio_ptime);

    /**
     * After stop, a later start is needed before the call_id based methods are used again.
     */
    public static native void stop();

    /***********************************************************************************************
     ** @FunctionName: getLocalName
     ** @Description : 获取本地设备名
     ** @Param        : call_id       [IN]    --呼叫ID
     ** @Return       : 设备ID或昵称
     **                
     ***********************************************************************************************/
    public static native String getLocalName(int call_id);

    /***********************************************************************************************
     ** @FunctionName: getRemoteName
     ** @Description : 获取对端设备名
     ** @Param        : call_id       [IN]    --呼叫ID
     ** @Return       : 设备ID或昵称
     **                
     ***********************************************************************************************/
    public static native String getRemoteName(int call_id);

    /***********************************************************************************************
     ** @FunctionName: getCallType
     ** @Description : 获取呼叫类型。Voip呼叫该函数返回null
     ** @Param        : call_id       [IN]    --呼叫ID
     ** @Return       : RTSP回调，返回"RTSP"字符串；配套鉴权直接回调，返回"VIDEO"字符串；配套鉴权级联回调，返回"GB28181"字符串
     **                
     ***********************************************************************************************/
    public static native String getCallType(int call_id);

    /***********************************************************************************************
     ** @FunctionName: getCallState
     ** @Description : 获取呼叫状态
     ** @Param        : call_id       [IN]    --呼叫ID
     ** @Return       : 呼叫状态值
     **                
     ***********************************************************************************************/
    public static native int getCallState(int call_id);

    /**
     * The call_id must come from the native library through the state callback, and size tells it
     * how many bytes of data to send.
     */
    public static native void sendAudioData(int call_id, byte[] data, int size);

    public static native void sendVideoData(int call_id, byte[] data, int size);

    /**
     * Receives the events and the audio that the native library calls back with.
     */
    public interface Callback {
        void notifyCallback(int state, int call_id);

        void audioCallback(int call_id, int type, int size, int frameno, byte[] data, int dsize);
    }

    private static volatile Callback callback;

    public static void setCallback(Callback cb) {
        callback = cb;
    }

    // 由本地库回调，通知事件状态
    public static native void setNotifyCallback();
    /**
     * The native library calls this method back by name, so its name, its static modifier and its
     * (int, int) parameters must stay as they are. Every event that arrives here is handed on to
     * the Callback that is set.
     */
    public static void notifyCallback(int state, int call_id){
        if (callback != null) callback.notifyCallback(state, call_id);
    }

    // 由本地库回调，传递音频数据
    public static native void setAudioCallback();
    /**
     * The native library calls this method back with its audio data, so its name, its static
     * modifier and its parameter list must not change. Both size and dsize are passed along with
     * data, and all of them are handed on to the Callback that is set.
     */
    public static void audioCallback(int call_id, int type, int size, int frameno, byte[] data, int dsize)
    {
        if (callback != null) callback.audioCallback(call_id, type, size, frameno, data, dsize);
    }
}
