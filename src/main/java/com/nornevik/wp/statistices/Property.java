package com.nornevik.wp.statistices;

//属性代码定义
public class Property 
{
	//事件发生原因
	public static final String KeyAction="P200";
	//事件属性或链接的源
	public static final String KeySource="P201";
	//事件属性或链接的目标
	public static final String KeyTarget="P202";
	//事件终点的状态
	public static final String KeyState="P203";
	
	///抽屉中点击事件具体发生类型
	//账户
	public static final String ValueAccount="V2000";
	//我的Kanbox
	public static final String ValueMyNornevik="V2001";
	//照片流
	public static final String ValuePhoto="V2002";
	//离线
	public static final String ValueOffline="V2003";
	//联系人
	public static final String ValueContact="V2004";
	//短信
	public static final String ValueMessage="V2005";
	//设置
	public static final String ValueSetting="V2006";
	//相册
	public static final String ValuePictureStream="V2007";
	//相簿
	public static final String ValueAlbum ="V2008";
	//左滑
	public static final String ValuePanLeft="V2009";	
	///搜索或监听启动文件或文件夹，具体发生类型
	//点击
	public static final String ValueClick="V2010";
	//列表形式打开搜索结果
	public static final String ValueList="V2011";
	//详情
	public static final String ValueDetail="V2012";
	//文件左移形式打开搜索结果
	public static final String ValueFilePanLeft="V2013";
	//编辑形式打开搜索结果
	public static final String ValueFileEdit="V2014";
	//目标路径上传的搜索结果
	public static final String ValueFileUpload="V2015";
	
	//开关
	//开启
	public static final String ValueStateOn="V2016";
	//关闭
	public static final String ValueStateOff="V2017";
	
	//编辑
	public static final String ValueEdit="V2018";
	
	///密码锁具体行为
	//设关
	public static final String ValueSetOff="V2019";
	//渐隐
	public static final String ValueFade="V2020";
	
	//点击搜索行为下，作进一步行为
	//进入短信
	public static final String ValueSms="V2021";
	//进入通话记录
	public static final String ValueCallRecord="V2022";
	//进入智能搬家
	public static final String ValueSmartSwitch="V2023";
	//目标是视频
	public static final String ValueVideoUpload="V2024";
	//点击搜索页点击是源，目标是音频流中的音频
	public static final String ValueMusicUpload="V2025";
	//目标是文档集
	public static final String ValueDocumentUpload="V2026";
	//目标是应用列表
	public static final String ValueApkUpload="V2027";
	//目标是目标路径上传
	public static final String ValueSdCardFileUpload="V2028";
	//链接带进程，退出当前流程
	public static final String ValueSaves="V2029";
	
	//长按
	public static final String ValueLongClick="V2030";
	//删除
	public static final String ValueDelete="V2031";
	//添加图片
	public static final String ValueAddPic="V2032";
	//删除图片
	public static final String ValueDelPic="V2033";
	//左右滑动
	public static final String ValuePanRight="V2034";
	//新建按钮
	public static final String ValueAddAlbum="V2035";
	//收藏
	public static final String ValueFavorite="V2036";
	//跳转
	public static final String ValueJumpDir="V2037";
	//智能搬家去掉三星
	public static final String ValueSamsungMarket="V2038";
	//下载智能搬家应用
	public static final String ValueDownloadSmartSwitch="V2039";
	// 点击短信弹窗进入短信应用
	public static final String ValueEnterSmsDialog="V2040";
	// 点击查看
	public static final String ValueShowView="V2041";
	// 点击 立即备份
	public static final String ValueBackupClick="V2042";
	// 点击搜索框进入短信
	public static final String ValueSmsSearch = "V2043";
	// 点击联系人进入我的备份应用
	public static final String ValueContactOpen = "V2044";
	// 修改图片备份路径
	public static final String ValueModify = "V2045";
}
