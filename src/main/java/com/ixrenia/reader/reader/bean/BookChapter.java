package com.ixrenia.reader.reader.bean;

/**
 * One catalog entry of a book, as the Flutter side sends it in JSON. Fields are public and also
 * exposed through getters and setters, so writes through either path land in the same value.
 */
public class BookChapter {
    public String bookId;
    public String chapterId;
    public String title;
    /**
     * 1-based number within the book: chapter 1 opens on the cover page and the chapter numbered
     * as the catalog size ends on the end page.
     */
    public int chapterNo;
    /**
     * Price in gold; 0 means free.
     */
    public int gold;
    /**
     * 1 once bought.
     */
    public int isPurchased;
    /**
     * Null while the server has not said whether this user may read the chapter.
     */
    public Boolean accessGranted;
    public boolean accessVerifiedInCurrentSession;

    public String getBookId() {
        return bookId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public String getTitle() {
        return title;
    }

    public int getChapterNo() {
        return chapterNo;
    }

    public int getGold() {
        return gold;
    }

    public int isPurchased() {
        return isPurchased;
    }

    public Boolean getAccessGranted() {
        return accessGranted;
    }

    public boolean isAccessVerifiedInCurrentSession() {
        return accessVerifiedInCurrentSession;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setChapterNo(int chapterNo) {
        this.chapterNo = chapterNo;
    }

    public void setGold(int gold) {
        this.gold = gold;
    }

    public void setPurchased(int isPurchased) {
        this.isPurchased = isPurchased;
    }

    public void setAccessGranted(Boolean accessGranted) {
        this.accessGranted = accessGranted;
    }

    public void setAccessVerifiedInCurrentSession(boolean accessVerifiedInCurrentSession) {
        this.accessVerifiedInCurrentSession = accessVerifiedInCurrentSession;
    }
}
