package com.nornevik.wp.statistices;

//统计事件定义
public class Event
{
	//启动APP
	public static final String EventStartApp = "E2034";
	// 验证
	public static final String EventAPI = "E2033";
	
	//抽屉显示
	public static final String EventDrawerShow = "E2000";
	//抽屉中控件点击
	public static final String EventDrawerClick = "E2001";
	
	//点击文件
	public static final String EventFileClick = "E2002";
	//文件分享
	public static final String EventFileShare = "E2003";
	//文件收藏
	public static final String EventFileFavorite = "E2004";
	//保存到相册
	public static final String EventSaveToAlbum = "E2005";
	//打开文件
	public static final String EventFileOpen = "E2006";
	//删除文件
	public static final String EventFileDelete = "E2007";
	//重命名文件
	public static final String EventFileRename = "E2008";
	//目录树跳转
	public static final String EventFileDirectory = "E2009";
	//上传文件
	public static final String EventUpload = "E2010";
	//新一个文件夹
	public static final String EventNewFolder = "E2011";
	//创建相册
	public static final String EventNewAlbum = "E2012";
	//复制文件
	public static final String EventCopy = "E2014";
	//编辑文件
	public static final String EventEdit = "E2013";
	//移动文件
	public static final String EventMove = "E2015";
	//备份通讯录
	public static final String EventContactsBackup = "E2016";
	//恢复通讯录
	public static final String EventContactsRestore = "E2017";
	//注销当前用户
	public static final String EventLogout = "E2018";
	//切换登录别的用户
	public static final String EventLogin = "E2019";
	//清除缓存
	public static final String EventClearCache = "E2020";
	//搜索
	public static final String EventSearch = "E2021";
	//照片备份
	public static final String EventPhotoBackup = "E2022";
	//密码锁
	public static final String EventPasswordLock = "E2023";
	//文件左移
	public static final String EventFilePanLeft = "E2024";
	//文件更多操作
	public static final String EventFileMoreAction = "E2025";
	//显示照片流
	public static final String EventPhotoStreamShow = "E2026";
	//显示相册列表
	public static final String EventPhotoAlbumShow = "E2027";
	//照片流中选择照片
	public static final String EventChoosePhoto = "E2028";
	//申请加入相册
	public static final String EventJoinAlbum = "E2029";
	//升级个人版本
	public static final String EventUpgradeAccount = "E2030";
	//注册
	public static final String EventRegister = "E2031";
	//注册后，提交注册事件
	public static final String EventCommitRegister = "E2032";
	//转移分享
	public static final String EventLiftShare = "E2035";
	//相册列表中相册点击
	public static final String EventPhotoAlbumClick = "E2036";
	//点击照片
	public static final String EventPhotoClick = "E2037";
	//重置设备码
	public static final String EventResetDeviceCode = "E2038";
	//切换照片流和相册列表
	public static final String EventSwitchAnimation = "E2039";
	//照片选择界面中设置操作
	public static final String EventSetupDisplay = "E2040";
	//选择后再决定
	public static final String EventDoLater = "E2041";
	//选择备份以进行下一步
	public static final String EventChooseBackAndGoOn = "E2042";
	//选择收藏中超级图标toast框时的点击行为
	public static final String EventFavoriteSuperToast = "E2043";
	//文件列表下拉刷新
	public static final String EventFileRefresh = "E2044";
	//长按编辑
	public static final String EventLongClickEdit = "E2045";
	//排序
	public static final String EventSort = "E2046";
	//上传任务列表中上传等操作
	public static final String EventUploadTask = "E2047";
	//照片流中照片列表点击
	public static final String EventPhotoStreamPictures = "E2048";
	//点击超级图标toast
	public static final String EventPictureStreamSuperToast = "E2049";
	// 点击查看相册事件
	public static final String EventAlbum = "E2050";
	// 预览音乐事件
	public static final String EventPreView = "E2051";
	// 短信备份
	public static final String EventSmsBackup = "E2052";
	// 联系人备份
	public static final String EventContactBackup = "E2053"; 
	// 通话记录备份
	public static final String EventCallRecordBackup = "E2054";
	// 设置充电时自动备份
	public static final String EventElectricitySetting = "E2055";
	// 设置Wifi下自动备份
	public static final String EventNetworkSetting = "E2056";
	// 设置自动备份路径
	public static final String EventAutoUploadPathSetting = "E2057";
	// 文件 设为封面 删除 粘贴
	public static final String EventFileOperate = "E2058";
}
