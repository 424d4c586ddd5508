/*
 * Builds the JSON request that deletes ideas on the server: the account's user name and type plus
 * a "delItems" array with one object per idea, each naming its idea type, the book's mBookID and a
 * one-element "uniquecheks" array holding the idea's unique key.
 */
package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.idea.bean.JSONSerializable;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteNotesRequest implements JSONSerializable {

	private BookItem book;
	private ArrayList<LocalIdeaBean> ideas;

	public DeleteNotesRequest(LocalIdeaBean item, BookItem b) {
		ideas = new ArrayList<LocalIdeaBean>();
		ideas.add(item);
		book = b;
	}

	public DeleteNotesRequest(ArrayList<LocalIdeaBean> ideas, BookItem b) {
		this.ideas = ideas;
		book = b;
	}

	@Override
	public JSONObject getJSONObject() {

		JSONObject jo = new JSONObject();

		try {
			jo.put("usr", Account.getInstance().getUserName());
			jo.put("rgt", Account.getInstance().getUserType());
			jo.put("delItems", makeDeleteNoteJson(ideas, book));
		} catch (Exception e) {
		}

		return jo;
	}

	public static JSONArray makeDeleteNoteJson(ArrayList<LocalIdeaBean> ideas, BookItem book) {
		JSONArray ja = new JSONArray();
		// A null ideas list or book throws inside the loop, and the catch returns only the items
		// built so far, possibly an empty array.
		try {
			for (int i = 0; i < ideas.size(); i++) {
				JSONObject item = new JSONObject();
				LocalIdeaBean idea = ideas.get(i);
				item.put("type", idea.getIdeaType());
				item.put("bookid", book.mBookID);
				JSONArray untiqe = new JSONArray();
				untiqe.put(0, idea.unique);
				item.put("uniquecheks", untiqe);
				ja.put(i, item);
			}
		} catch (Exception e) {
		}
		return ja;
	}
}
