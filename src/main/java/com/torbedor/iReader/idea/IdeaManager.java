/*
 * Ties together the loaders, local note groups, uploader and count cache for the ideas of one open
 * book. Paragraph ideas go through paragraphLoader and paragraphGroup, and percent ideas through
 * percentLoader and percentGroup. Most methods forward to one of these, and the percent ones pass
 * endPercent in the loader's group-id slot. Adding, deleting and clearing notes keep the count
 * beans and the two deleted-unique sets current, and the loaders hold those same set objects. exit
 * saves the counts and then drops every reference, so it must be the last call.
 */
package com.torbedor.iReader.idea;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.OldNoteCache;
import com.torbedor.iReader.idea.bean.ParagraphGroup;
import com.torbedor.iReader.idea.bean.ParagraphHolder;
import com.torbedor.iReader.idea.bean.PercentGroup;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import app.cloud.sync.CloudHelper;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.TreeSet;

public class IdeaManager {
	private static final String TAG = "IdeaManager";
	private BookItem bookItem;
	private BookIdeaLoader paragraphLoader;
	private PercentIdeaLoader percentLoader;
	private ParagraphGroup paragraphGroup;
	private PercentGroup percentGroup;
	private OldNoteCache oldNoteCache;
	private IdeaUploader uploader;
	private IdeaCache numCache;

	// 存储删除过的note，下次导入的可能同云端id相同的note
	private TreeSet<String> deletedNoteUniques = new TreeSet<String>();
	/**
	 * Uniques of deleted ideas that are not highlights, filled by clearNote and handed to
	 * paragraphLoader; deletedNoteUniques goes to percentLoader instead.
	 */
	private TreeSet<String> deletedIdeaUniques = new TreeSet<String>();

	public IdeaManager(BookItem bookItem) {
		this.bookItem = bookItem;
		this.uploader = new IdeaUploader(bookItem);
		this.paragraphGroup = new ParagraphGroup(bookItem);
		this.percentGroup = new PercentGroup(bookItem);
		this.oldNoteCache = new OldNoteCache(bookItem);
		// Each loader receives its set and its group here; later calls change those same objects,
		// not copies.
		this.percentLoader = new PercentIdeaLoader(bookItem, deletedNoteUniques);
		this.percentLoader.setPercentGroup(percentGroup);
		this.paragraphLoader = new BookIdeaLoader(bookItem, deletedIdeaUniques);
		this.paragraphLoader.setParagraphGroup(paragraphGroup);
		this.numCache = new IdeaCache(this.bookItem);
	}

	public void uploadAdd(LocalIdeaBean idea, boolean shouldSync, IdeaUploader.UploadListener listener) {
		if (idea == null)
			return;

		// Counts change locally only for unsynced, non-private ideas that have a remark.
		if (!shouldSync && !idea.isPrivate() && !TextUtils.isEmpty(idea.remark)) {
			updateNum(idea, true);
		}

		// A highlight always goes into paragraphGroup, but it is uploaded only when it carries an
		// idea whose chapter id is not 0.
		if (idea instanceof BookHighLight) {
			addNote((BookHighLight) idea);
			if (((BookHighLight) idea).mIdea == null || ((BookHighLight) idea).mIdea.chapterId == 0) {
				return;
			}
		}
		uploader.upload(idea, listener);
	}

	public void uploadDel(LocalIdeaBean idea, boolean shouldSync, IdeaUploader.UploadListener listener) {
		if (idea == null)
			return;
		LOG.I(TAG, "uploadDel " + idea.getRemark());

		// As in uploadAdd, the count changes only for unsynced, non-private ideas with a remark.
		if (!shouldSync && !idea.isPrivate() && !TextUtils.isEmpty(idea.remark)) {
			updateNum(idea, false);
		}

		uploader.delete(idea, listener);
	}

	/** The counts (and ideas) of the chapters around this one, of the percent ideas and of the paragraph ones. */
	public void loadNumAndContent(int chapterId, OnNumLoadedListener listener) {
		// Both loaders report to the same listener, so it can be called twice: once for each
		// loader whose request succeeds.
		percentLoader.loadNumAndContent(chapterId, listener);
		paragraphLoader.loadNumAndContent(chapterId, listener);
	}

	public void loadParagraphIdeaList(int sectionId, double paraId, BookHighLight paragraph, int page,
			int numPerPage, String uniques, OnIdeasLoadedListener listener) {
		// paraId fills the group-id slot and the highlight fills the text-range slot.
		paragraphLoader.loadList(sectionId, paraId, paragraph, page, numPerPage, uniques, listener);
	}

	public void loadPercentIdeaList(int sectionId, double startPercnet, double endPercent, int page, int numPerPage,
			String uniques, OnIdeasLoadedListener listener) {
		// endPercent fills the group-id slot and startPercnet fills the text slot.
		percentLoader.loadList(sectionId, endPercent, startPercnet, page, numPerPage, uniques, listener);
	}

	public int getParagraphIdeaNum(int sectionId, double paraId, BookHighLight paragraph) {
		return paragraphLoader.getNum(sectionId, paraId, paragraph);
	}

	/** As the list: endPercent in the group-id slot, startPercnet in the text slot. */
	public int getPercentIdeaNum(int sectionId, double startPercnet, double endPercent) {
		return percentLoader.getNum(sectionId, endPercent, startPercnet);
	}

	public ArrayList<IdeaItem> getParagraphIdeaList(int sectionId, double paraId, BookHighLight paragraph) {
		return paragraphLoader.getList(sectionId, paraId, paragraph);
	}

	public ArrayList<IdeaItem> getPercentIdeaList(int sectionId, double startPercnet, double endPercent) {
		return percentLoader.getList(sectionId, endPercent, startPercnet);
	}

	/**
	 * True only when the paragraph has a holder with at least one entry.
	 */
	public boolean isExistsParagraphIdea(int sectionId, int paraId) {
		ParagraphHolder holder = paragraphGroup == null ? null : paragraphGroup.getHolder(sectionId, (double) paraId);
		if (holder == null || holder.getSize() <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * isPercent picks the bean. The percent count is keyed by the group id cut to int (3.7 becomes
	 * 3), while the paragraph count keeps the double.
	 */
	public void updateNum(LocalIdeaBean idea, boolean add) {
		if (idea == null)
			return;
		boolean noteContaintRemark = idea.isPercent();
		if (noteContaintRemark) {
			percentLoader.getNumBean().changeNumByLocal(idea.getChapterId(), (int) idea.getGroupId(), add);
		} else {
			paragraphLoader.getNumBean().changeNumByLocal(idea.getChapterId(), idea.getGroupId(), add);
		}
	}

	/**
	 * Returns null after exit, because the cache reference is gone by then.
	 */
	public BookHighLight getOldNote(long id) {
		return oldNoteCache == null ? null : oldNoteCache.remove(id);
	}

	public void addPercengNote(PercentIdeaBean ideaBean) {
		percentGroup.add(ideaBean);
	}

	public void deletePercengNote(PercentIdeaBean ideaBean) {
		percentGroup.delete(ideaBean);
	}

	public void updatePercnetNote(PercentIdeaBean ideaBean, int opt) {
		percentGroup.update(ideaBean, opt);
	}

	/**
	 * A highlight without a unique gets one built from the book's file unique and its start and
	 * end positions. Taking that unique out of deletedNoteUniques stops a re-added note from being
	 * treated as deleted.
	 */
	public void addNote(BookHighLight note) {
		if (note == null) {
			return;
		}
		if (TextUtils.isEmpty(note.unique)) {
			note.unique = CloudHelper.getHighLight_Uni(CloudHelper.getFileUnique(bookItem), note.positionS,
					note.positionE);
		}
		paragraphGroup.add(note);
		deletedNoteUniques.remove(note.unique);
	}

	public void updateNote(BookHighLight note) {
		addNote(note);
	}

	/**
	 * addNote undoes this by taking the unique out of the set again.
	 */
	public void deleteNote(BookHighLight note) {
		paragraphGroup.delete(note);
		deletedNoteUniques.add(note.unique);
	}

	/**
	 * Empties both groups, then for each listed idea records a deleted unique and lowers the count
	 * for non-private ideas with a remark. For highlights the unique is rebuilt from the idea's
	 * positions instead of being read from it.
	 */
	public void clearNote(ArrayList<LocalIdeaBean> list) {
		paragraphGroup.clear();
		percentGroup.clear();

		for (int i = 0; i < list.size(); i++) {
			LocalIdeaBean localIdea = list.get(i);
			if (localIdea instanceof BookHighLight) {
				deletedNoteUniques.add(CloudHelper.getHighLight_Uni(CloudHelper.getFileUnique(bookItem),
						localIdea.positionS, localIdea.positionE));
			} else {
				deletedIdeaUniques.add(localIdea.unique);
			}
			if (!localIdea.isPrivate() && !TextUtils.isEmpty(localIdea.remark)) {
				updateNum(localIdea, false);
			}
		}
	}

	public BookHighLight getNote(long id) {
		return paragraphGroup == null ? null : paragraphGroup.get(id);
	}

	/**
	 * true cancels the percent loader's list load; false cancels the paragraph loader's.
	 */
	public void cancelLoadList(boolean paragraphOrPercent) {
		if (paragraphOrPercent) {
			percentLoader.cancelLoadList();
		} else {
			paragraphLoader.cancelLoadList();
		}
	}

	/**
	 * The flag given with each bean is true for the percent counts and false for the paragraph
	 * counts.
	 */
	public void cacheData(int sectionId, OnNumLoadedListener listener) {
		numCache.cache(percentLoader.getNumBean(), sectionId, true, listener);
		numCache.cache(paragraphLoader.getNumBean(), sectionId, false, listener);
	}

	/**
	 * Counts for all sections are cached with no listener before the loaders stop. Afterwards
	 * every field is null, so no other method may be called.
	 */
	public void exit(int sectionId) {
		cacheData(IdeaCache.CACHE_ALL, null);
		numCache.exit(sectionId);
		percentLoader.exit();
		paragraphLoader.exit();
		this.bookItem = null;
		this.uploader = null;
		this.percentLoader = null;
		this.paragraphLoader = null;
		this.paragraphGroup = null;
		this.oldNoteCache = null;
		this.percentGroup = null;
		this.deletedNoteUniques = null;
		this.deletedIdeaUniques = null;
		this.numCache = null;
	}

	/**
	 * Reloads both groups and the old-note cache; it may only be called before exit.
	 */
	public void refreshNote() {
		this.paragraphGroup.init();
		this.percentGroup.init();
		this.oldNoteCache.init();
	}

	/**
	 * BaseIdeaLoader calls this only on success, passing the chapters the response reports, or
	 * null when the response had no body.
	 */
	public interface OnNumLoadedListener {
		void onNumLoaded(boolean success, ArrayList<Integer> chapterArray);
	}

	public interface OnIdeasLoadedListener {
		void onIdeasLoaded(boolean success, ArrayList<IdeaItem> result, int chapterId, int pageCount, boolean mixMode);
	}

	// 返回null,如果没有合并的
	public String getParagraphMergeRemark(int sectionid, double para_id) {
		// A paragraph that has no holder also gives null.
		ParagraphHolder hoder = paragraphGroup.getHolder(sectionid, para_id);
		return hoder == null ? null : hoder.getMergerRemark();
	}

	public int getParagraphIdeaType(int sectionid, double para_id) {
		ParagraphHolder hoder = paragraphGroup.getHolder(sectionid, para_id);
		// 0 when the paragraph has no holder.
		return hoder == null ? 0 : hoder.getIdeasType();

	}
}
