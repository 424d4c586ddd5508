/*
 * Checks a local book's bookmark and idea storage against the database. Each test writes a UTF-8
 * text file into the book directory and opens it with open, which gives the book a LayoutCore and
 * runs it before any page call. The bookmark test turns one page and marks it. It reads the list
 * through a second book object made from the same path, then deletes the mark. The idea test
 * stores a highlight note, then a percent idea twice.
 */
package com.torbedor.iReader.read.Book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import app.idea.db.IdeaManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseLocalBookTest {

    /** The reader's mark button stores a bookmark at the page shown; the book opened again lists it, and it can be removed. */
    @Test
    public void bookmarkAtThePageIsStoredListedAndDeleted() throws Exception {
        StringBuilder text = new StringBuilder();
        // The text grows until it holds at least 3000 characters so it spans more than one page.
        // The turn below then succeeds and the mark sits past the start of the text, as the
        // indexOf check requires.
        for (int i = 0; text.length() < 3000; i++) {
            text.append("Line ").append(i).append(" of the story.\n");
        }
        AbstractBook book = open("marks.txt", text.toString());
        assertTrue(book.core.onNextPage(0, 0));
        assertFalse(book.bookMarkIsExsit("marks", 0, 0));

        assertTrue(book.addBookMark("marks", 0, 0));
        assertTrue(book.bookMarkIsExsit("marks", 0, 0));
        ArrayList<BookMark> marks = AbstractBook.createBookByPath(book.getBookItem().mFile).getBookMarkList();
        assertEquals(1, marks.size());
        assertEquals(book.core.getPosition(), marks.get(0).mPositon);
        String page = book.core.getPageContent();
        assertTrue(text.indexOf(page) > 0);
        // The stored summary is the page's first 50 characters; substring throws if the page is
        // shorter than that.
        assertEquals(page.substring(0, 50), marks.get(0).mSummary);

        assertTrue(book.delBookMark(marks.get(0)));
        assertTrue(book.getBookMarkList().isEmpty());
        assertFalse(book.bookMarkIsExsit("marks", 0, 0));
    }

    /** A percent idea saved again from the idea dialog keeps one row; the book's ideas list it with its highlight notes, newest first. */
    @Test
    public void ideasOfABookMergeNewestFirstAndAResavedIdeaStaysOne() throws Exception {
        AbstractBook book = open("ideas.txt", "Some text to think about.");
        BookHighLight note = new BookHighLight();
        note.bookId = book.getBookItem().mID;
        note.remark = "older note";
        note.style = 1000;
        DBAdapter.getInstance().insertHighLight(note);
        PercentIdeaBean idea = new PercentIdeaBean();
        idea.bookId = book.getBookItem().mID;
        idea.unique = "ideas_0.5";
        idea.remark = "first thought";
        idea.style = 2000;
        IdeaManager.getInstance().insert(idea);
        idea.remark = "second thought";
        // The second insert reuses the same bean and unique key, and the count of two below shows
        // that it replaced the first idea instead of adding a row.
        IdeaManager.getInstance().insert(idea);

        ArrayList<LocalIdeaBean> ideas = book.getLocalIdeas();
        assertEquals(2, ideas.size());
        assertEquals("second thought", ideas.get(0).remark);
        assertEquals("older note", ideas.get(1).remark);
    }

    private static AbstractBook open(String name, String text) throws Exception {
        File file = new File(PATH.getBookDir() + name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        AbstractBook book = AbstractBook.createBookByPath(file.getPath());
        book.setCore(new LayoutCore(null));
        // The test takes 0 from myRun as a successful run.
        assertEquals(0, book.myRun());
        return book;
    }
}
