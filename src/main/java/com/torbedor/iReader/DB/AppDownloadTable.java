/*
 * Builds the SQLite "create table" statement for the app download table, whose column names are
 * the public constants declared here. Each column name is paired with its SQL type in a ColumnDef
 * list, in a fixed order, and the list is joined into one statement. Other code can use the same
 * constants as column keys when reading or writing rows.
 */
package com.torbedor.iReader.DB;


import java.util.ArrayList;

/**
 * 管理应用下载相关信息的表
 *   
 */
public final class AppDownloadTable {
	
	/** *应用下载表名 */
	public static final String TABLENAME_APP_DOWNLOAD = "appdownload";
	
	/** *file表ID */
	public static final String FILE_ID = "_id";
	
	
	/** *应用ID */
	public static final String FILE_APP_ID = "app_id";
	
	/** *书籍名称 */
	public static final String FILE_NAME = "file_name";
	
	/** *书籍路径 */
	public static final String FILE_PATH_NAME = "file_path_name";
	
	/** *临时文件路径 */
	public static final String FILE_PATH_NAME_TEMP = "file_path_name_temp";
	
	/** *下载地址 */
	public static final String FILE_DOWNLOAD_URL = "file_download_url";
	
	/** 当前下载信息的总大小 */
	public static final String FILE_TOTAL_SIZE = "file_total_size";
	
	/** 下载的状态 */
	public static final String FILE_DOWNLOAD_STATE = "file_download_state";
	
	/** 文件版本的名称名称 */
	public static final String FILE_VERSION_NAME = "file_version_name";
	
	/** 文件版本的号码 */
	public static final String FILE_VERSION_CODE = "file_version_code";
	
	/** 包名 */
	public static final String FILE_PACKAGE_NAME = "file_package_name";
	
	/** 包类型 */
	public static final String FILE_PACKAGE_TYPE = "file_package_type";
	
	/** *应用详细说明 */
	public static final String FILE_DES = "file_des";
	
	/** *应用大小 */
	public static final String FILE_SIZE = "file_size";
	
	/** *应用图标 */
	public static final String FILE_IMAGE_ICON = "file_image_icon";
	
	/** 本地服务器返回值 　回调地址 */
	public static final String CALLBACK_URL = "callback_url";
	
	/** 本地服务器返回值 　应用名称  */
	public static final String SOFT_NAME = "soft_name";
	
	/** 本地服务器返回值 　分类ID  */
	public static final String CLASSIFY_ID = "classify_id";
	
	/** 本地服务器返回值 　是否领取礼物  */
	public static final String IS_GIVE = "is_give";
	
	/** 本地服务器返回值 　虚拟币  */
	public static final String VIRTURL_COUNT = "virturl_count";
	
	/**
	 * Extra text columns, named as they stand; both appear last in the created table.
	 */
	public static final String P2 = "p2";
	public static final String p3 = "p3";
	
	/**
	 * Holds no state; every member that does work is static.
	 */
	public AppDownloadTable() {
	}
	
	/** 创建应用下载表的语句 */
	public static String getSQLCreateAppDownloadList()
	{
		// The list order sets the column order in the table, so a new column added to this list
		// lands at that position in the statement.
		ArrayList<ColumnDef> fields = new ArrayList<ColumnDef>();
		// The autoincrement integer key "_id" is the only column with a constraint; every other
		// column is nullable.
		fields.add(new ColumnDef(FILE_ID,       "integer primary key autoincrement"));//表id
		fields.add(new ColumnDef(FILE_APP_ID, "text"));//应用ID
		fields.add(new ColumnDef(FILE_NAME, "text"));//书籍名称
		fields.add(new ColumnDef(FILE_PATH_NAME, "text"));//书籍路径
		fields.add(new ColumnDef(FILE_PATH_NAME_TEMP,       "text"));//临时文件路径
		fields.add(new ColumnDef(FILE_DOWNLOAD_URL,     "text"));//下载地址
		// The total size and the version code are stored as integers, while the size column
		// further down is stored as text.
		fields.add(new ColumnDef(FILE_TOTAL_SIZE,    "integer"));//书籍总的大小
		fields.add(new ColumnDef(FILE_DOWNLOAD_STATE,    "integer"));//下载状态
		
		fields.add(new ColumnDef(FILE_VERSION_NAME,  "text"));//版本名称
		fields.add(new ColumnDef(FILE_VERSION_CODE,  "integer"));//版本号码
		fields.add(new ColumnDef(FILE_PACKAGE_NAME,"text"));//对于应用这个是包名
		fields.add(new ColumnDef(FILE_PACKAGE_TYPE,  "text"));//包类型
		
		fields.add(new ColumnDef(FILE_DES,  "text"));//文件描述
		fields.add(new ColumnDef(FILE_SIZE,  "text"));//文件大小
		fields.add(new ColumnDef(FILE_IMAGE_ICON,  "text"));//文件图片
		fields.add(new ColumnDef(CALLBACK_URL,  "text"));//本地服务器返回值 　回调地址
		
		fields.add(new ColumnDef(SOFT_NAME,  "text"));//本地服务器返回值 　应用名称 
		fields.add(new ColumnDef(CLASSIFY_ID,  "text"));//本地服务器返回值 　分类ID 
		fields.add(new ColumnDef(IS_GIVE,  "text"));//本地服务器返回值 　是否领取 礼物 
		fields.add(new ColumnDef(VIRTURL_COUNT,  "text"));//本地服务器返回值 　虚拟币 
		
		fields.add(new ColumnDef(P2,  "text"));//扩展字段2
		fields.add(new ColumnDef(p3,  "text"));//扩展字段3

		// "if not exists" makes the statement a no-op when the table is already there, so it can
		// be run more than once without error.
		StringBuilder sb = new StringBuilder();
		sb.append("create table if not exists ").append(TABLENAME_APP_DOWNLOAD).append(" (");

		// With all 22 entries, the output starts "create table if not exists appdownload (_id
		// integer primary key autoincrement,app_id text,..." and ends "...p2 text,p3 text);".
		int j = fields.size();
		for (int i = 0; i < j; i++)
		{
			ColumnDef curField = fields.get(i);
			if (curField != null)
			{
				sb.append(curField.FieldName).append(" ").append(curField.FieldType);
				// A comma goes after every entry except the one at the last index, which gives
				// "a,b,c" with no trailing comma.
				if (i != j - 1) sb.append(",");
			}
		}

		sb.append(");");

		return sb.toString();
	}
	
	/**
	 * A plain pair of column name and SQL type text, used only while the statement is being
	 * assembled.
	 */
	static class ColumnDef
	{
		public String FieldName;
		public String FieldType;

		public ColumnDef(String name, String type)
		{
			FieldName = name;
			FieldType = type;
		}
	}
}
