/*
 * Holds one user's saved entry for a book: its cache id, name, picture, add and delete times, and
 * where reading stopped. The fields are public and also have plain getters and setters, so a write
 * through either path has the same effect.
 */
package com.ixrenia.reader.reader.bean;

public class BookInfo {
    public int id;
    public String userId;
    /**
     * Only a string id; nothing here ties it to bookName or checks that it is set.
     */
    public String bookId; //本书缓存id
    public String bookName;
    public String pic;
    /**
     * Times are plain strings, so no format is parsed or enforced in this class.
     */
    public String deleteTime;
    /**
     * Deletion is an int flag, not a boolean, so callers compare it against numbers.
     */
    public int deleted;
    public String addTime;
    /**
     * Paired with readingChapterPosition as the resume point; the setters do not check that the
     * page belongs to this chapter.
     */
    public String readingChapterId;  //当前阅读章节id
    public int readingChapterPosition; //当前阅读到的页码

    public String getAddTime() {
        return addTime;
    }

    public String getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public String getDeleteTime() {
        return deleteTime;
    }

    public int getDeleted() {
        return deleted;
    }

    public int getId() {
        return id;
    }

    public String getPic() {
        return pic;
    }

    public String getReadingChapterId() {
        return readingChapterId;
    }

    public int getReadingChapterPosition() {
        return readingChapterPosition;
    }

    public String getUserId() {
        return userId;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setDeleteTime(String deleteTime) {
        this.deleteTime = deleteTime;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public void setReadingChapterId(String readingChapterId) {
        this.readingChapterId = readingChapterId;
    }

    public void setReadingChapterPosition(int readingChapterPosition) {
        this.readingChapterPosition = readingChapterPosition;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
