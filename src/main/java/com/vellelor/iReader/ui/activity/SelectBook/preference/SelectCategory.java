/*
 * Holds one top-level category section of the preference screen: its id, display name, icon,
 * upload id and the list of CategoryLabel tags under it. It also keeps UI state flags for
 * selection, refresh, current index and whether "add more" was tapped. Selection is tracked
 * separately on the category and on each label, and cancleAll resets only the labels.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;


import java.util.List;

/**性别栏目实体，labels为其下面的栏目标签实体*/
public class SelectCategory {
	private int id;
	private String category;
	private List<CategoryLabel> labels;
	private int icon;
	private boolean refresh;
	/**
	 * Plain stored index. Nothing in this class reads or bounds-checks it against labels.
	 */
	private int currentIndex;
	private boolean selected;
	/** 表示该栏目是否被用户点击了添加更多*/
	private boolean clickAdd;
	/**
	 * A second id passed in through the constructor and read back through getUploadId, with no
	 * setter. It is kept separate from id.
	 */
	private int uploadId;
	public int getUploadId() {
		return uploadId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}
	
	public int getCurrentIndex(){
		return currentIndex;
	}
	
	/**
	 * Returns the list the constructor was given, not a copy, so changes made through it affect
	 * this category. It is null when the no-argument constructor was used.
	 */
	public List<CategoryLabel> getLabels() {
		return labels;
	}
	
	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

	public boolean isRefresh() {
		return refresh;
	}

	/**
	 * 栏目标签
	 */
	public static class CategoryLabel {
		public int getId() {
			return id;
		}


		public String getName() {
			return name;
		}


		private int id;
		private String name;
		private boolean selected;
		private boolean refresh;
		
		public void setName(String name) {
			this.name = name;
		}
		
		public boolean isSelected() {
			return selected;
		}
		
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		
		public CategoryLabel(int id, String labName) {
			super();
			this.id = id;
			this.name = labName;
		}

		public void setId(int id) {
			this.id = id;
		}

		public boolean isRefresh() {
			return refresh;
		}

		public void setRefresh(boolean refresh) {
			this.refresh = refresh;
		}
	}
	
	/**
	 * Stores the label list by reference. The selected, refresh, clickAdd and currentIndex fields
	 * start at their defaults (false or 0).
	 */
	public SelectCategory(int Id, String classfy,
			List<CategoryLabel> labels, int icon,int uploadID) {
		super();
		id = Id;
		category = classfy;
		this.labels = labels;
		this.icon = icon;
		uploadId = uploadID;
	}

	public SelectCategory() {
		super();
	}
	
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isClickAdd() {
		return clickAdd;
	}

	public void setClickAdd(boolean clickAdd) {
		this.clickAdd = clickAdd;
	}

	/**
	 * Deselects every label and skips a null list or null entries. The category's own selected
	 * flag is left unchanged.
	 */
	public void cancleAll() {
		if(labels!=null){
			for(CategoryLabel label : labels){
				if(label!=null){
					label.setSelected(false);
				}
			}
		}
	}
}
