package d6;

/**
 * One connect request as the cores, reports and screens see it.
 */
public interface ConnectData {
    boolean tryComplete();

    String getProtoName();

    boolean isIndependent();

    int getReason();

    String getSource();

    Object getRegion();

    String getAccessHost();

    int getRequestId();

    int getNetworkErrorCount();

    int getServerErrorCount();
}
