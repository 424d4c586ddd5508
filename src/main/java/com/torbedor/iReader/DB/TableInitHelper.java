/*
 * Makes sure a set of SQLite tables exists, with a stored boolean flag per table so that each
 * check is skipped once it has passed. Each init method reads its flag; when the flag is unset it
 * asks DBAdapter whether the table exists, sets the flag if it does, and otherwise has the owning
 * table class create it. A table created on one call therefore gets its flag on the next call,
 * when the existence check succeeds. reset clears some of the flags, so those tables are checked
 * again.
 */
package com.torbedor.iReader.DB;

import channeldb.ChannelDao;
import com.torbedor.iReader.core.download.logic.BatchTaskDao;
import app.editor.EditorEmotTable;
import app.editor.EditorPackTable;
import app.idea.db.IdeaManager;
import app.idea.db.ParagraphIdeaDao;
import app.relation.db.RelationDao;

/** @Description 表初始化帮助类 */
public class TableInitHelper {

	/**
	 * Keys of the boolean flags held in SPHelperTemp, one per table.
	 */
	public static final String IS_CREAT_SIGN = "is_create_sign";
	public static final String IS_CREAT_PERCENT_IDEA = "is_create_percentIdea";
	public static final String IS_CREAT_IDEA_SWITCH = "is_create_IdeaSwitch";
	public static final String IS_CREAT_IDEA = "is_create_idea";
	public static final String IS_CREAT_SERVER_IDEA = "is_create_serverIdea";
	public static final String IS_CREAT_SERVER_IDEANUM = "is_create_serverIdeaNum";
	public static final String IS_CREAT_RELATION = "is_create_relation";
	public static final String IS_CREAT_CHANNEL = "is_create_channel";
	public static final String IS_CREAT_BATCH_DOWNLOAD = "is_create_batch_download";
	public static final String IS_CREAT_EDITOR_PACK = "is_create_editor_pack";
	public static final String IS_CREAT_EDITOR_EMOT = "is_create_editor_emot";
	
	/**
	 * Holds no state; all work is done in the static methods.
	 */
	public TableInitHelper() {
	}
	
	/**
	 * Checks for the table named "sign" and builds it from DBAdapter's create statement when it is
	 * missing.
	 */
	public static void initSignTB(){
		
		boolean isCreated = SPHelperTemp.getInstance().getBoolean(IS_CREAT_SIGN,
				false);
		if (!isCreated) {
			// The flag is set only when the table is found, so a run that has just created it
			// leaves the flag false until the next call confirms it.
			if (DBAdapter.getInstance().isTBExist("sign"))
				SPHelperTemp.getInstance().setBoolean(IS_CREAT_SIGN, true);
			else
				DBAdapter.getInstance().createTB(DBAdapter.getSQLCreateSign());
		}
		
	}
	
	/**
	 * Checks for the table named "paragrahIdea", spelled as it stands, and creates it through
	 * ParagraphIdeaDao when it is missing.
	 */
	public static void initIdeaTB(){
		
		boolean isCreated = SPHelperTemp.getInstance().getBoolean(IS_CREAT_IDEA,
				false);
		if (!isCreated) {
			if (DBAdapter.getInstance().isTBExist("paragrahIdea"))
				SPHelperTemp.getInstance().setBoolean(IS_CREAT_IDEA, true);
			else
				ParagraphIdeaDao.getInstance().createTable();
		}
		
	}
	
	/**
	 * The table name comes from IdeaManager, so the existence check and the creation both use the
	 * name that class reports.
	 */
	public static void initPercentIdeaTB(){
		
		boolean isCreated = SPHelperTemp.getInstance().getBoolean(IS_CREAT_PERCENT_IDEA,
				false);
		if (!isCreated) {
			if (DBAdapter.getInstance().isTBExist(IdeaManager.getInstance().getTableName()))
				SPHelperTemp.getInstance().setBoolean(IS_CREAT_PERCENT_IDEA, true);
			else
				IdeaManager.getInstance().createTable();
		}
		
	}
	
	/**
	 * Same flag, check and create steps as above, with the table name and creation supplied by
	 * RelationDao.
	 */
	public static void initRelationTB(){
		boolean isCreated = SPHelperTemp.getInstance().getBoolean(IS_CREAT_RELATION,
				false);
		if (!isCreated) {
			if (DBAdapter.getInstance().isTBExist(RelationDao.getInstance().getTableName()))
				SPHelperTemp.getInstance().setBoolean(IS_CREAT_RELATION, true);
			else
				RelationDao.getInstance().createTable();
		}
	}
	
	/**
	 * Same steps, with the table name and creation supplied by ChannelDao.
	 */
	public static void initChannelTB(){
		boolean isCreated = SPHelperTemp.getInstance().getBoolean(IS_CREAT_CHANNEL,
				false);
		if (!isCreated) {
			if (DBAdapter.getInstance().isTBExist(ChannelDao.getInstance().getTableName()))
				SPHelperTemp.getInstance().setBoolean(IS_CREAT_CHANNEL, true);
			else
				ChannelDao.getInstance().createTable();
		}
	}
	
	/**
	 * Same steps, with the table name and creation supplied by BatchTaskDao.
	 */
	public static void initBatchDownloadTB(){
		boolean isCreated = SPHelperTemp.getInstance().getBoolean(IS_CREAT_BATCH_DOWNLOAD,
				false);
		if (!isCreated) {
			if (DBAdapter.getInstance().isTBExist(BatchTaskDao.getInstance().getTableName()))
				SPHelperTemp.getInstance().setBoolean(IS_CREAT_BATCH_DOWNLOAD, true);
			else
				BatchTaskDao.getInstance().createTable();
		}
	}
	
	/**
	 * Same steps, with the table name and creation supplied by EditorPackTable.
	 */
	public static void initEditorPackTB(){
		boolean isCreated = SPHelperTemp.getInstance().getBoolean(IS_CREAT_EDITOR_PACK,
				false);
		if (!isCreated) {
			if (DBAdapter.getInstance().isTBExist(EditorPackTable.getInstance().getTableName()))
				SPHelperTemp.getInstance().setBoolean(IS_CREAT_EDITOR_PACK, true);
			else
				EditorPackTable.getInstance().createTable();
		}
	}
	
	/**
	 * Same steps, with the table name and creation supplied by EditorEmotTable.
	 */
	public static void initEditorEmotTB(){
		boolean isCreated = SPHelperTemp.getInstance().getBoolean(IS_CREAT_EDITOR_EMOT,
				false);
		if (!isCreated) {
			if (DBAdapter.getInstance().isTBExist(EditorEmotTable.getInstance().getTableName()))
				SPHelperTemp.getInstance().setBoolean(IS_CREAT_EDITOR_EMOT, true);
			else
				EditorEmotTable.getInstance().createTable();
		}
	}
	
	/** 重置建表标志位 */
	public static void reset(){
		// Only the sign, percent idea, idea, editor pack and editor emot flags are cleared; the
		// relation, channel and batch download flags keep their values.
		SPHelperTemp.getInstance().setBoolean(IS_CREAT_SIGN, false);
		SPHelperTemp.getInstance().setBoolean(IS_CREAT_PERCENT_IDEA, false);
		SPHelperTemp.getInstance().setBoolean(IS_CREAT_IDEA, false);
		SPHelperTemp.getInstance().setBoolean(IS_CREAT_EDITOR_PACK, false);
		SPHelperTemp.getInstance().setBoolean(IS_CREAT_EDITOR_EMOT, false);
	}
}
