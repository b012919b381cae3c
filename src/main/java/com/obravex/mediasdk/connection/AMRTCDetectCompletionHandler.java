package com.obravex.mediasdk.connection;

import java.util.List;

/**
 * 侦测Turn结束回调
 */
public interface AMRTCDetectCompletionHandler {

    /**
     * turn地址探测结束的回调
     *
     * @param publicInfos 公网ip探测结果，type为网络类型
     * @param relayLists  服务器探测结果，rtt为到turn服务器的rtt时间
     * @param localIp     本地ip
     * @return true则释放探测资源
     */
    boolean onDetectComplete(List<AMRTCDetectPublicInfo> publicInfos,
                             List<AMRTCDetectRelayInfo> relayLists, String localIp);
}
