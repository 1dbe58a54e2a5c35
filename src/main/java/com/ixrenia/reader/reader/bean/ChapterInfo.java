/*
 * Mutable holder for a chapter's title, text lines, layout extras, chapter type, index, id and
 * position; it starts as not the last content page and with no extra margin.
 */
package com.ixrenia.reader.reader.bean;

import com.ixrenia.reader.reader.config.ChapterType;

import java.util.List;

public class ChapterInfo {
    public int titleLines;
    public String title;
    public List<String> lines;
    public boolean isLastContentPage = false;
    public int extraMargin = 0;

    public ChapterType type;
    public int position;
    public int chapterIndex;
    public String chapterId;
    public int gold;
}
