/*
 * Lists the SDK's internal events, grouped as lifecycle, startup configuration, login and linking,
 * user updates, charging, social, ads, leaderboard and data transfer. SdkState uses a constant's
 * ordinal as its event key (ChargeCan.ordinal), so inserting or reordering constants renumbers
 * every constant after that point.
 */
package com.ralnotra.sdk.business

/**
 * SDK 事件
 */
internal enum class FlowEvent {


    //SDK 生命周期
    OnCreate, OnResume, OnPause, OnStop,OnActivityResult,OnBecomeActive,

    /** 初始化 */
    Init,
    /** Af 转化数据 */
    AFConversion,
    /** 远程配置 */
    RemoteConfig,
    /** AB 测试配置 */
    AbTestConfig,

    RequestView,

    FAIDReady,

    /** sdk 登录 */
    Login,
    /** sdk 平台登录 */
    PlatformLogin,
    CanLogout,
    /** sdk 注销 */
    Logout,
    /** 绑定 */
    Link,
    LinkSwitch,
    /** 解绑 */
    Unlink,

    DisplayNameUpdate, DisplayNameFinish,
    UpdateUser,UpdateUserStorage,

    /** 充值 */
    ChargeSetCallback,  Charge,ChargeCan,ChargeRecoverySilent,ChargeRecovery,
    ChargeProducts,ChargeTransactions,ChargeFinished,ChargePlatformTransactions,ChargeProductTypes,
    ChargeGoogleFirstRecoverySuccess,ManageSubscriptions,ChargeBonus,

    SocialInvite,SocialInviteCount, SocialFrom,SocialInviteReward,

    AdInitialized,
    AdBannerInit,
    AdBannerShow,
    AdOpenAppStop,

    LeaderboardScore,LeaderboardUserInfo,LeaderboardQueryInit,LeaderboardQuery,

    DataURL,
    DataRead,
    TransferSave,
    TransferLoad;
}
