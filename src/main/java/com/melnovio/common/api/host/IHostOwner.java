package com.melnovio.common.api.host;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.common.api.RequestSnapshot;
import com.melnovio.common.api.dns.DnsInfo;

import java.net.InetAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;

import okhttp3.HttpUrl;

/**
 * 域名存储和管理。
 */
public interface IHostOwner {

    /**
     * Accepts a null mapping.
     */
    void addRCHostMapping(@Nullable Map<String, String[]> mapping);

    /**
     * 应用启动嗅探任务。
     *
     * @param workSync 工作线程
     */
    void applySniffingTask(boolean workSync, int level, int sourceMode, int target);

    /**
     * 进行HTTP接口关联测试。
     *
     * @param memo 需要记录的测试结果。
     */
    @NonNull
    Set<ApiEntry> blockingGetInitLinesApiEntries(@NonNull TestMemo memo);

    /**
     * 进行TCP实时测试。
     */
    @NonNull
    Set<ApiEntry> blockingGetRealtimeLinesApiEntries(@NonNull TestMemo memo);

    /**
     * 进行域名嗅探测试。
     *
     * @param memo           需要记录的测试结果。
     * @param extraBaseUrls  额外的需要检测嗅探的基础地址。
     * @param afterTestLimit 实时采样测试数量
     */
    @NonNull
    Set<ApiEntry> blockingGetSniffingRealtimeLinesApiEntries(@NonNull TestMemo memo,
                                                             @NonNull Set<String> extraBaseUrls,
                                                             int afterTestLimit);

    /**
     * 检测并更新本机的 DNS 解析信息。
     */
    void checkDnsResolveInfo();

    /**
     * 返回当前的 CDN 备份数据。
     *
     * @see #saveCdnBackupConfig(String)
     */
    String getCdnBackupConfig();

    /**
     * The verifier is supplied by the implementation.
     */
    HostnameVerifier getHostnameVerifier();

    /**
     * 获取指定输入类别的初始化请求接口。
     *
     * @param inputType 输入类型
     * @param memo      记录重复类型，以便于重试。
     */
    @NonNull
    Set<ApiEntry> getInitRCApiAuthoritiesOfInputType(int inputType, @NonNull TestMemo memo);

    /**
     * 获取下一个请求缺省的地址。
     *
     * @param request 要过滤的描述。找到不等于它的那个。
     */
    @Nullable
    ApiEntry getNextFallbackAuthorityNot(HttpUrl request);

    /**
     * 取得已知的初始化数据。
     */
    @NonNull
    List<String> getProductBaseUrls();

    /**
     * 获取网络质量上报列表。
     */
    Set<String> getQualityReportList();

    Map<String, Integer> getRacingPrioritiesForScene(String taskKey,
                                                     String prioritiesKey);

    /**
     * 请求并返回当前实时的接口地址。
     *
     * @param inputType 输入类型
     * @param memo      记录重复类型，以便于重试。
     */
    @NonNull
    Set<ApiEntry> getRealtimeRCApiAuthoritiesOfInputType(int inputType, @NonNull TestMemo memo);

    HostStats getStats();

    ITestPlan getTestPlan();

    /**
     * The boolean result is defined by the implementation.
     */
    boolean handleImportantRequestFailure(Throwable t);

    boolean isCdnBackupOutOfDate();

    /**
     * 判断是否为来自动态 Host 接口支持的地址。
     *
     * @param authority 请求的域名
     */
    boolean isHostFromManagedApi(String authority);

    boolean isRCHostsOverSystem();

    /**
     * 是否在测试过程中
     */
    boolean isTestsProcessing();

    /**
     * requestUri 的域名是否已被管理。
     *
     * @see #isHostFromManagedApi(String)
     */
    boolean isUrlFromManagedApi(HttpUrl requestUri);

    /**
     * 将已测试的好记录入库。
     *
     * @param input 测试结果。
     */
    void joinGoodLinesApiEntry(TestInput input);

    /**
     * 查找指定域名在本地 DNS 缓存中的解析 IP。
     */
    @Nullable
    DnsInfo.DnsAddress lookupByDnsCaches(String authority);

    /**
     * 尝试查询 DNS 降级的解析记录。
     */
    @Nullable
    DnsInfo.DnsAddress lookupByDnsRCFallback(String authority);

    /**
     * 查找指定域名在 DNS RC 中的解析 IP。
     *
     * @see IHostOwner#setRCHostsOverSystem(boolean)
     */
    @Nullable
    DnsInfo.DnsAddress lookupByRCHosts(String authority);

    /**
     * 标记开始了一轮新测试。
     *
     * @param t 测试异常。
     */
    void markNewTestsStarted(TestReason reason, @Nullable Throwable t);

    /**
     * 通知完成了一批的测试过程。
     *
     * @param passCount 接口可用测试的次数。
     */
    void notifyBatchTestEnd(TestMemo memo, int passCount);

    /**
     * 通知备份 CDN 配置数据全部失败。
     */
    void notifyCdnBackupsAllFailed();

    /**
     * Request and snapshot must both be non-null, as for the pass and failure variants below.
     */
    void notifyConnectionApiFailure(@NonNull HttpUrl request, @NonNull RequestSnapshot snapshot);

    void notifyConnectionFailure(@NonNull HttpUrl request, @NonNull RequestSnapshot snapshot);

    void notifyConnectionSuccess(@NonNull HttpUrl request, @NonNull RequestSnapshot snapshot);

    /**
     * 通知服务器主机请求失败。
     *
     * @param input            输入的地址
     * @param request          请求地址
     * @param requestSnapshot  请求快照
     */
    void notifyProductHostFail(@NonNull TestInput input, @NonNull HttpUrl request, @NonNull RequestSnapshot requestSnapshot);

    /**
     * 通知服务器主机请求成功。
     *
     * @param input            输入的地址
     * @param request          请求地址
     * @param requestSnapshot  请求快照
     */
    void notifyProductHostPass(@NonNull TestInput input, @NonNull HttpUrl request,
                               @NonNull RequestSnapshot requestSnapshot);

    /**
     * Unlike the other notify methods, these take an address and an unannotated snapshot.
     */
    void notifyProductHostResolvedIpFail(String authority, InetAddress address,
                                         RequestSnapshot snapshot);

    void notifyProductHostResolvedIpPass(String authority, InetAddress address,
                                         RequestSnapshot snapshot);

    /**
     * 通知第三方域名失败。
     *
     * @param input            输入的地址
     * @param request          请求信息
     * @param requestSnapshot  请求快照
     * @param productDomainNow 是否为现在的产品域名
     */
    void notifyThirdAuthorityFail(@NonNull TestInput input, @NonNull HttpUrl request,
                                  @NonNull RequestSnapshot requestSnapshot, boolean productDomainNow);

    void notifyThirdAuthorityPass(@NonNull TestInput input, @NonNull HttpUrl request,
                                  @NonNull RequestSnapshot requestSnapshot, boolean productDomainNow);

    void onCallUrlSpeedTest();

    void onProcessStartupOnMain();

    /**
     * 推荐执行测试时调用。
     */
    void onRecommendPerformTest(boolean startup);

    void onVpnConnected();

    /**
     * Accepts a null map.
     */
    void overwriteDnsResolvedPreset(@Nullable Map<String, String[]> resolved);

    /**
     * entries may be null or empty.
     */
    void overwriteRCApiAuthoritiesOfInputType(int inputType, @Nullable String... entries);

    /**
     * 保存本地的 CDN 配置。
     *
     * @param decodeBody 要保存的内容。
     * @see #getCdnBackupConfig()
     */
    void saveCdnBackupConfig(String decodeBody);

    /**
     * 设置 RC Hosts 是否优先于系统 DNS 解析。
     */
    void setRCHostsOverSystem(boolean rcSystemDns);

    /**
     * 停止网络嗅探。
     */
    void stopSniffing();

    /**
     * 将给定项目信任。
     *
     * @param inputs 需要被信任的主机。
     */
    void trustAll(@NonNull List<TestInput> inputs);

    /**
     * 信任一个 Hostname。
     */
    void trustHostname(String hostname);

    /**
     * Overload taking one DnsInfo.DnsAddress. The overload below takes raw addresses.
     */
    void updateHostResolveInfoFromDoh(String authority, DnsInfo.DnsAddress da);

    /**
     * 刷新 DNS 解析缓存表。
     *
     * @param authority 要刷新的授权
     * @param addresses 将刷新到什么 IP 地址。
     */
    void updateHostResolveInfoFromDoh(String authority, Collection<InetAddress> addresses);

    /**
     * Takes an ordered List of resolved addresses rather than a Collection.
     */
    void updateHostResolveInfoFromSystem(String authority, List<InetAddress> resolved);
}
