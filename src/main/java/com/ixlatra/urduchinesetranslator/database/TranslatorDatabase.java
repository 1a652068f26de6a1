/*
 * Stores translation history, user lessons and the words filed under each lesson in one SQLite
 * database, and maps rows to Flashcard, Phrase and Word objects. Each public method opens the
 * database through the helper when called, builds SQL by concatenation with user text quoted by
 * DatabaseUtils.sqlEscapeString, and reads columns by name. History rows are split by history_type
 * 1 and 2, each with paired count and paged search methods that should get the same keyword so
 * totals and pages agree. Word rows belong to a lesson through lesson_id and are unique per lesson
 * by input_text; saveWord, used by both lesson-saving methods, inserts or rewrites word rows under
 * that rule and removes replaced image files. Words with created_date -1 are skipped by the lesson
 * readers and counters but still seen by getWord and saveWord.
 */
package com.ixlatra.urduchinesetranslator.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.ixlatra.urduchinesetranslator.util.TextUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Single SQLiteOpenHelper for the "translator" database, holding the history, lesson and word
 * tables. Rows are mapped onto Phrase (a lesson: name goes to name, icon_uri to iconFile),
 * Flashcard (a history row) and Word (a word row).
 */
public class TranslatorDatabase extends SQLiteOpenHelper {


    /**
     * Needed only to resolve stored image file names against getFilesDir() when saveWord deletes
     * an image that a save replaced.
     */
    private Context mContext;

    /**
     * Opens the database named "translator" at schema version 4 with the default cursor factory; a
     * new install runs onCreate and an older file runs onUpgrade on first open.
     */
    public TranslatorDatabase(Context context) {
        super(context, "translator", null, 4);
        this.mContext = context;
    }

    /**
     * from_language and to_language are indexed, history_type is not, and no uniqueness rule
     * applies, so the same text can be logged any number of times.
     */
    private void createHistoryTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE history(id INTEGER PRIMARY KEY AUTOINCREMENT, input_text text, translate_text text, history_type integer, from_language text, to_language text, pronunciation text, image_uri text, created_date text)");
        db.execSQL("CREATE INDEX idx_from_language_history ON history(from_language)");
        db.execSQL("CREATE INDEX idx_to_language_history ON history(to_language)");
    }

    /**
     * The unique index on name makes a second lesson with the same name fail to insert, and makes
     * renames to a taken name under CONFLICT_IGNORE leave the row unchanged.
     */
    private void createLessonTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE lesson(id INTEGER PRIMARY KEY AUTOINCREMENT, icon_uri text, name text)");
        db.execSQL("CREATE UNIQUE INDEX idx_name_lesson ON lesson(name)");
    }

    /**
     * The unique index on (input_text, lesson_id) lets one text appear once per lesson but in any
     * number of lessons; memorized starts at 0, and created_date receives a millisecond long from
     * the writers.
     */
    private void createWordTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE word(id INTEGER PRIMARY KEY AUTOINCREMENT, input_text text, translate_text text, from_language text, to_language text, pronunciation text, lesson_id integer, image_uri text, memorized integer DEFAULT 0, created_date text)");
        db.execSQL("CREATE UNIQUE INDEX idx_input_text_lesson_id_word ON word(input_text,lesson_id)");
        db.execSQL("CREATE INDEX idx_from_language_word ON word(from_language)");
        db.execSQL("CREATE INDEX idx_to_language_word ON word(to_language)");
    }

    /**
     * Returns the number of type 1 history rows whose input_text contains searchKeyword, for
     * paging alongside searchHistoryType1. sortField and sortOrder go into SQL unquoted, so they
     * must be a history column name and ASC or DESC, and sortField must not be null.
     */
    public int countHistoryType1(String searchKeyword, String sortField, String sortOrder) {
        int rowCount = 0;

        SQLiteDatabase db = this.getReadableDatabase();
        // Wrapping in % gives a substring match, so an empty keyword matches every row with
        // non-null input_text; sqlEscapeString quotes the pattern and doubles single quotes, so
        // it's becomes '%it''s%'. A % or _ typed in the keyword still acts as a LIKE wildcard.
        String escapedSearchKeyword = DatabaseUtils
                .sqlEscapeString("%" + searchKeyword + "%");
        Cursor res;

        // Both branches build the same query shape; the ORDER BY clause does not change the single
        // row COUNT returns.
        if (sortField.equals("created_date")) {
            res = db.rawQuery(
                    "SELECT COUNT(*) AS countResult FROM history WHERE input_text LIKE " + escapedSearchKeyword + " AND history_type = 1 ORDER BY created_date " + sortOrder,
                    null);
        } else {
            res = db.rawQuery(
                    "SELECT COUNT(*) AS countResult FROM history WHERE input_text LIKE " + escapedSearchKeyword + " AND history_type = 1 ORDER BY " + sortField + " " + sortOrder,
                    null);
        }
        if (res != null) {
            // COUNT(*) always yields exactly one row, so moveToFirst succeeds even when nothing
            // matches and the count is 0.
            res.moveToFirst();
            rowCount = res.getInt(res.getColumnIndex("countResult"));
            res.close();
        }

        return rowCount;
    }

    /**
     * Counts the words of one lesson, leaving out rows whose created_date is -1; lessonId is an
     * int, so concatenating it cannot bring quotes into the SQL.
     */
    public int countWordsInLesson(int lessonId) {
        int wordCount = 0;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery(
                "SELECT count(*) as COUNT_BY_LESSON FROM "
                        + "word" + " WHERE "
                        + "lesson_id" + " = " + lessonId
                        + " AND "
                        + "created_date" + " != -1"
                , null);

        if (res != null) {
            if (res.moveToFirst()) {
                wordCount = res.getInt(res.getColumnIndex("COUNT_BY_LESSON"));
                res.close();
            }
        }

        return wordCount;
    }

    /**
     * Same count as countWordsInLesson, narrowed to words whose from_language equals any entry of
     * languages. With languages x and y the loop builds from_language = 'x' OR from_language =
     * 'y'; an empty list adds no language clause and counts the whole lesson.
     */
    public int countWordsInLessonByLanguage(int lessonId, List<String> languages) {
        int wordCount = 0;

        SQLiteDatabase db = this.getReadableDatabase();

        StringBuilder sb1 = new StringBuilder();

        for (String lang : languages) {
            // A non-empty builder means a term is already present, so the separator goes before
            // every term except the first.
            if (!"".contentEquals(sb1.toString())) {
                sb1.append(" OR ");
            }

            sb1.append("from_language = " + DatabaseUtils.sqlEscapeString(lang));
        }


        // The OR list is wrapped in parentheses so it acts as one condition; without them AND
        // binds tighter, and from_language = 'y' alone would match words from other lessons.
        Cursor res = db.rawQuery(
                "SELECT count(*) as COUNT_BY_LESSON FROM "
                        + "word" + " WHERE "
                        + "lesson_id" + " = " + lessonId
                        + " AND "
                        + "created_date" + " != -1"
                        + ("".contentEquals(sb1.toString()) ? "" : " AND (" + sb1.toString() + ") ")
                , null);

        if (res != null) {
            if (res.moveToFirst()) {
                wordCount = res.getInt(res.getColumnIndex("COUNT_BY_LESSON"));
                res.close();
            }
        }

        return wordCount;
    }

    /**
     * Counts lessons whose name contains searchKeyword, using the same pattern as searchLessons so
     * the two can drive paging; the ORDER BY does not alter the count.
     */
    public int countLessonsByName(String searchKeyword) {
        int lessonCount = 0;

        SQLiteDatabase db = this.getReadableDatabase();

        String res1 = "SELECT COUNT(*) AS countResult FROM lesson WHERE name LIKE "
                + DatabaseUtils.sqlEscapeString("%" + searchKeyword + "%")
                + " ORDER BY id DESC ";


        Cursor res = db.rawQuery(res1, null);
        if (res != null) {
            res.moveToFirst();
            lessonCount = res.getInt(res.getColumnIndex("countResult"));
            res.close();
        }

        return lessonCount;
    }

    /**
     * The argument is the history row id, not a list position; returns the number of rows removed,
     * 0 when no row has that id.
     */
    public Integer deleteHistory(Integer position) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db
                .delete("history", "id = ?",
                        new String[]{Integer.toString(position)});
    }

    /**
     * Removes every word with this lesson_id before the lesson row, so no word is left pointing at
     * a missing lesson; the return value counts only lesson rows, 0 or 1 since id is the key.
     */
    public Integer deleteLesson(Integer position) {
        SQLiteDatabase db = this.getWritableDatabase();
        db
                .delete("word", "lesson_id = ?",
                        new String[]{Integer.toString(position)});

        return db
                .delete("lesson", "id = ?",
                        new String[]{Integer.toString(position)});
    }

    /**
     * Deletes several lessons and their words with two IN statements; TextUtils.join turns {3, 5}
     * into "3, 5", giving IN (3, 5). Words go first, as in deleteLesson.
     */
    public void deleteLessons(Integer[] positionsToRemove) {
        String joinedIds = TextUtils.join(", ", positionsToRemove);
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL(String.format("DELETE FROM word WHERE lesson_id IN (%s);", joinedIds));
        db.execSQL(String.format("DELETE FROM lesson WHERE id IN (%s);", joinedIds));
    }

    /**
     * Removes one word row by id and returns how many rows were deleted.
     */
    public Integer deleteWord(Integer position) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db
                .delete("word", "id = ?",
                        new String[]{Integer.toString(position)});
    }

    /**
     * Exact match on name with SQLite's default case-sensitive comparison; returns null when no
     * lesson has that name, and the unique index allows at most one match.
     */
    public Phrase findLessonByName(String name) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor res = db.rawQuery(
                "SELECT * " +
                        "FROM lesson " +
                        "WHERE name = " + android.database.DatabaseUtils.sqlEscapeString(name),
                null);
        Phrase res1 = null;
        if (res.moveToFirst()) {
            Integer position = res.getInt(res.getColumnIndex("id"));
            res1 = new Phrase();
            res1.setId(position);
            res1.setName(res.getString(res
                    .getColumnIndex("name")));
            res1.setIconFile(res.getString(res
                    .getColumnIndex("icon_uri")));
        }
        res.close();
        return res1;
    }

    /**
     * pageNumber is used as the row offset, not a page index: with 20 and 10 the query ends LIMIT
     * 20,10, skipping 20 rows and returning the next 10. Lessons with the largest id come first.
     */
    public ArrayList<Phrase> searchLessons(String searchKeyword, int pageNumber, int numbersPerPage) {
        ArrayList<Phrase> array = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String res1 = "SELECT * FROM lesson WHERE name LIKE "
                + DatabaseUtils.sqlEscapeString("%" + searchKeyword + "%")
                + " ORDER BY id DESC "
                + " LIMIT " + pageNumber
                + ","
                + numbersPerPage;


        Cursor res = db.rawQuery(res1, null);
        if (res != null) {
            // On an empty result moveToFirst leaves the cursor past the end, so isAfterLast is
            // true at once and the list comes back empty.
            res.moveToFirst();

            while (!res.isAfterLast()) {
                Phrase res2 = new Phrase();
                res2.setId(res.getInt(res
                        .getColumnIndex("id")));
                res2.setName(res.getString(res
                        .getColumnIndex("name")));
                res2.setIconFile(res.getString(res
                        .getColumnIndex("icon_uri")));

                array.add(res2);
                res.moveToNext();
            }
        }

        res.close();
        return array;
    }

    /**
     * Looks up a word by exact text within a lesson, skipping rows with created_date -1. It never
     * returns null: when nothing matches, the Word comes back with none of its setters called, so
     * callers must check its fields rather than test for null.
     */
    public Word findWord(int lessonId, String inputText) {
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteDatabase db1 = this.getWritableDatabase();

        Cursor res = db.rawQuery(
                "SELECT * " +
                        "FROM word " +
                        "WHERE input_text = " + android.database.DatabaseUtils.sqlEscapeString(inputText) + " AND " + "lesson_id" + " = " + lessonId +
                        " AND created_date != -1",
                null);
        Word res1 = new Word();
        if (res.moveToFirst()) {

            // Column mapping for Word, shared by every word reader: translate_text goes to
            // translation, from_language to fromLanguage, to_language to toLanguage, lesson_id to
            // lessonId, image_uri to imageFile, and pronunciation to pronunciation.
            res1.setId(res.getInt(res.getColumnIndex("id")));
            res1.setText(res.getString(res.getColumnIndex("input_text")));
            res1.setTranslation(res.getString(res.getColumnIndex("translate_text")));
            res1.setFromLanguage(res.getString(res.getColumnIndex("from_language")));
            res1.setToLanguage(res.getString(res.getColumnIndex("to_language")));
            res1.setTimestamp(res.getLong(res.getColumnIndex("created_date")));
            res1.setLessonId(res.getInt(res.getColumnIndex("lesson_id")));
            res1.setImageFile(res.getString(res.getColumnIndex("image_uri")));
            res1.setPronunciation(res.getString(res.getColumnIndex("pronunciation")));

        }
        res.close();

        return res1;
    }

    /**
     * Pages through type 2 history. pageNumber is the row offset, as in searchLessons.
     */
    public ArrayList<Flashcard> searchHistoryType2(String searchKeyword, String sortField, String sortOrder, int pageNumber, int numbersPerPage) {
        ArrayList<Flashcard> array = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res;

        String escapedSearchKeyword = DatabaseUtils
                .sqlEscapeString("%" + searchKeyword + "%");

        // sortField must name a history column and sortOrder must be ASC or DESC, since both go
        // into ORDER BY as raw SQL.
        if (sortField.equals("created_date")) {
            res = db.rawQuery("SELECT * FROM history WHERE input_text LIKE " + escapedSearchKeyword + " AND history_type = " + 2
                            + " ORDER BY created_date "
                            + sortOrder
                            + " LIMIT " + pageNumber
                            + ","
                            + numbersPerPage
                    , null);
        } else {
            res = db.rawQuery("SELECT * FROM history WHERE input_text LIKE " + escapedSearchKeyword + " AND history_type = " + 2
                            + " ORDER BY "
                            + sortField
                            + " " + sortOrder
                            + " LIMIT " + pageNumber
                            + ","
                            + numbersPerPage
                    , null);
        }

        if (res != null) {
            res.moveToFirst();

            while (!res.isAfterLast()) {
                Flashcard res2 = new Flashcard();
                // Column mapping for Flashcard: input_text goes to text, translate_text to
                // translation, from_language to fromLanguage, to_language to toLanguage,
                // history_type to historyType, pronunciation to pronunciation, and image_uri to
                // imageFile.
                res2.setId(res.getInt(res
                        .getColumnIndex("id")));
                res2.setText(res.getString(res
                        .getColumnIndex("input_text")));
                res2.setTranslation(res.getString(res
                        .getColumnIndex("translate_text")));
                res2.setFromLanguage(res.getString(res
                        .getColumnIndex("from_language")));
                res2.setToLanguage(res.getString(res
                        .getColumnIndex("to_language")));
                res2.setTimestamp(res.getLong(res
                        .getColumnIndex("created_date")));
                res2.setHistoryType(res.getInt(res.getColumnIndex("history_type")));
                res2.setPronunciation(res.getString(res.getColumnIndex("pronunciation")));
                res2.setImageFile(res.getString(res.getColumnIndex("image_uri")));

                array.add(res2);
                res.moveToNext();
            }
        }

        res.close();
        return array;
    }

    /**
     * Type 1 twin of searchHistoryType2 with the same offset paging: pageNumber 0 and
     * numbersPerPage 15 return the first 15 matches in the chosen order, and countHistoryType1
     * with the same keyword gives the total.
     */
    public ArrayList<Flashcard> searchHistoryType1(String searchKeyword, String sortField, String sortOrder, int pageNumber, int numbersPerPage) {
        ArrayList<Flashcard> array = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res;

        String escapedSearchKeyword = DatabaseUtils
                .sqlEscapeString("%" + searchKeyword + "%");

        if (sortField.equals("created_date")) {
            res = db.rawQuery("SELECT * FROM history WHERE input_text LIKE " + escapedSearchKeyword + " AND history_type = " + 1
                            + " ORDER BY created_date "
                            + sortOrder
                            + " LIMIT " + pageNumber
                            + ","
                            + numbersPerPage
                    , null);
        } else {
            res = db.rawQuery("SELECT * FROM history WHERE input_text LIKE " + escapedSearchKeyword + " AND history_type = " + 1
                            + " ORDER BY "
                            + sortField
                            + " " + sortOrder
                            + " LIMIT " + pageNumber
                            + ","
                            + numbersPerPage
                    , null);
        }

        if (res != null) {
            res.moveToFirst();

            while (!res.isAfterLast()) {
                Flashcard res2 = new Flashcard();
                res2.setId(res.getInt(res.getColumnIndex("id")));
                res2.setText(res.getString(res.getColumnIndex("input_text")));
                res2.setTranslation(res.getString(res.getColumnIndex("translate_text")));
                res2.setFromLanguage(res.getString(res.getColumnIndex("from_language")));
                res2.setToLanguage(res.getString(res.getColumnIndex("to_language")));
                res2.setTimestamp(res.getLong(res.getColumnIndex("created_date")));
                res2.setHistoryType(res.getInt(res.getColumnIndex("history_type")));
                res2.setPronunciation(res.getString(res.getColumnIndex("pronunciation")));
                res2.setImageFile(res.getString(res.getColumnIndex("image_uri")));

                array.add(res2);
                res.moveToNext();
            }
        }

        res.close();
        return array;
    }

    /**
     * The only history reader that also fills pronunciation from the pronunciation column. It is
     * not paged and always sorts newest first.
     */
    public ArrayList<Flashcard> searchHistoryByType(String searchKeyword, int historyType) {
        ArrayList<Flashcard> array = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String escapedSearchKeyword = DatabaseUtils
                .sqlEscapeString("%" + searchKeyword + "%");

        // historyType is concatenated as a number; insertHistory and insertHistoryEntry accept any
        // int, so this reader finds whatever type they stored, not only 1 and 2.
        String res1 = "SELECT * FROM history WHERE input_text LIKE " + escapedSearchKeyword
                + " AND history_type = " + historyType
                + " ORDER BY created_date DESC ";

        Cursor res = db.rawQuery(res1, null);
        if (res != null) {
            res.moveToFirst();

            while (!res.isAfterLast()) {
                Flashcard res2 = new Flashcard();
                res2.setId(res.getInt(res
                        .getColumnIndex("id")));
                res2.setText(res.getString(res
                        .getColumnIndex("input_text")));
                res2.setTranslation(res.getString(res
                        .getColumnIndex("translate_text")));
                res2.setFromLanguage(res.getString(res
                        .getColumnIndex("from_language")));
                res2.setToLanguage(res.getString(res
                        .getColumnIndex("to_language")));
                res2.setTimestamp(res.getLong(res
                        .getColumnIndex("created_date")));
                res2.setHistoryType(res.getInt(res.getColumnIndex("history_type")));
                res2.setPronunciation(res.getString(res
                        .getColumnIndex("pronunciation")));
                res2.setImageFile(res.getString(res.getColumnIndex("image_uri")));

                array.add(res2);


                res.moveToNext();
            }
        }

        res.close();
        return array;
    }

    /**
     * Returns every lesson in ascending id order with no filter; icon_uri is null for lessons
     * created by insertLesson until an icon is set.
     */
    public ArrayList<Phrase> getAllLessons() {
        ArrayList<Phrase> array_list = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from lesson order by id asc",
                null);
        if (res != null) {
            res.moveToFirst();

            while (!res.isAfterLast()) {
                Phrase res2 = new Phrase();
                res2.setId(res.getInt(res.getColumnIndex("id")));
                res2.setName(res.getString(res
                        .getColumnIndex("name")));
                res2.setIconFile(res.getString(res
                        .getColumnIndex("icon_uri")));

                array_list.add(res2);
                res.moveToNext();
            }
        }
        res.close();

        return array_list;
    }

    /**
     * Lists a lesson's words whose memorized column equals checkCount, newest created_date first;
     * checkCount 0 returns words never marked by updateMemorized or cleared by
     * resetMemorizedInLesson.
     */
    public ArrayList<Word> searchWordsByMemorized(String searchKeyword, int lessonId, int checkCount) {
        ArrayList<Word> array = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String sortOrder = "DESC";

        String res1;

        res1 = "SELECT * FROM "
                + "word"
                + " WHERE "
                + "input_text"
                + " LIKE "
                + DatabaseUtils.sqlEscapeString("%" + searchKeyword + "%")
                + " AND "
                + "memorized"
                + " = " + checkCount
                + " AND "
                + "lesson_id"
                + " = " + lessonId
                + " AND "
                + "created_date"
                + " != -1"
                + " ORDER BY "
                + "created_date"
                + " "
                + sortOrder
                + " ";


        Cursor res = db.rawQuery(res1, null);
        if (res != null) {
            res.moveToFirst();

            while (!res.isAfterLast()) {
                Word res2 = new Word();

                res2.setId(res.getInt(res.getColumnIndex("id")));
                res2.setText(res.getString(res.getColumnIndex("input_text")));
                res2.setTranslation(res.getString(res.getColumnIndex("translate_text")));
                res2.setFromLanguage(res.getString(res.getColumnIndex("from_language")));
                res2.setToLanguage(res.getString(res.getColumnIndex("to_language")));
                res2.setTimestamp(res.getLong(res.getColumnIndex("created_date")));
                res2.setLessonId(res.getInt(res.getColumnIndex("lesson_id")));
                res2.setImageFile(res.getString(res.getColumnIndex("image_uri")));
                res2.setPronunciation(res.getString(res.getColumnIndex("pronunciation")));

                array.add(res2);


                res.moveToNext();
            }
        }

        res.close();
        return array;
    }

    /**
     * mSortOrderSQLCode follows ORDER BY created_date as raw SQL, so it must be ASC or DESC; words
     * with created_date -1 are left out.
     */
    public ArrayList<Word> searchWordsInLesson(String searchKeyword, int wordLesson, String mSortOrderSQLCode) {
        ArrayList<Word> array = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String res1 = "SELECT * FROM "
                + "word" + " WHERE "
                + "input_text"
                + " LIKE "
                + DatabaseUtils
                .sqlEscapeString("%" + searchKeyword + "%")
                + " AND "
                + "lesson_id" + " = " + wordLesson
                + " AND " + "created_date" + " != -1"
                + " ORDER BY " + "created_date" + " " + mSortOrderSQLCode + " ";


        Cursor res = db.rawQuery(res1, null);
        if (res != null) {
            res.moveToFirst();

            while (!res.isAfterLast()) {
                Word res2 = new Word();

                res2.setId(res.getInt(res.getColumnIndex("id")));
                res2.setText(res.getString(res.getColumnIndex("input_text")));
                res2.setTranslation(res.getString(res.getColumnIndex("translate_text")));
                res2.setFromLanguage(res.getString(res.getColumnIndex("from_language")));
                res2.setToLanguage(res.getString(res.getColumnIndex("to_language")));
                res2.setTimestamp(res.getLong(res.getColumnIndex("created_date")));
                res2.setLessonId(res.getInt(res.getColumnIndex("lesson_id")));
                res2.setImageFile(res.getString(res.getColumnIndex("image_uri")));
                res2.setPronunciation(res.getString(res.getColumnIndex("pronunciation")));

                array.add(res2);


                res.moveToNext();
            }
        }
        if (res != null) {
            res.close();
        }

        return array;
    }

    /**
     * Combines the keyword and lesson filters of searchWordsInLesson with the from_language OR
     * list built as in countWordsInLessonByLanguage; an empty languages list drops the language
     * filter and gives the same rows as searchWordsInLesson.
     */
    public ArrayList<Word> searchWordsByLanguages(String searchKeyword, int wordLesson, String mSortOrderSQLCode, List<String> languages) {
        ArrayList<Word> array = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        String searchKeyword1 = DatabaseUtils
                .sqlEscapeString("%" + searchKeyword + "%");

        StringBuilder sb1 = new StringBuilder();

        for (String lang : languages) {
            if (!"".contentEquals(sb1.toString())) {
                sb1.append(" OR ");
            }

            sb1.append("from_language = " + DatabaseUtils.sqlEscapeString(lang));
        }

        String res1 = "SELECT * FROM "
                + "word"
                + " WHERE "
                + "input_text"
                + " LIKE "
                + searchKeyword1
                + " AND "
                + "lesson_id"
                + " = " + wordLesson
                + " AND "
                + "created_date"
                + " != -1"
                + ("".contentEquals(sb1.toString()) ? "" : " AND (" + sb1.toString() + ") ")
                + " ORDER BY "
                + "created_date"
                + " " + mSortOrderSQLCode + " ";


        Cursor res = db.rawQuery(res1, null);
        if (res != null) {
            res.moveToFirst();

            while (!res.isAfterLast()) {
                Word res2 = new Word();

                res2.setId(res.getInt(res.getColumnIndex("id")));
                res2.setText(res.getString(res.getColumnIndex("input_text")));
                res2.setTranslation(res.getString(res.getColumnIndex("translate_text")));
                res2.setFromLanguage(res.getString(res.getColumnIndex("from_language")));
                res2.setToLanguage(res.getString(res.getColumnIndex("to_language")));
                res2.setTimestamp(res.getLong(res.getColumnIndex("created_date")));
                res2.setLessonId(res.getInt(res.getColumnIndex("lesson_id")));
                res2.setImageFile(res.getString(res.getColumnIndex("image_uri")));
                res2.setPronunciation(res.getString(res.getColumnIndex("pronunciation")));

                array.add(res2);


                res.moveToNext();
            }
        }

        res.close();

        return array;
    }

    /**
     * Keeps only words with an image: NULL fails IS NOT NULL and an empty string fails != '', so
     * both forms of a missing image are excluded.
     */
    public ArrayList<Word> searchWordsWithImages(String searchKeyword, int wordLesson, String mSortOrderSQLCode) {
        ArrayList<Word> array = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String res1 = "SELECT * FROM word WHERE input_text LIKE "
                + DatabaseUtils.sqlEscapeString("%" + searchKeyword + "%")
                + " AND " + "lesson_id" + " = " + wordLesson
                + " AND " + "created_date" + " != -1"
                + " AND " + "image_uri" + " IS NOT NULL"
                + " AND " + "image_uri" + " != ''"
                + " " + " ORDER BY " + "created_date" + " " + mSortOrderSQLCode + " ";


        Cursor res = db.rawQuery(res1, null);
        if (res != null) {
            res.moveToFirst();

            while (!res.isAfterLast()) {
                Word res2 = new Word();

                res2.setId(res.getInt(res.getColumnIndex("id")));
                res2.setText(res.getString(res.getColumnIndex("input_text")));
                res2.setTranslation(res.getString(res.getColumnIndex("translate_text")));
                res2.setFromLanguage(res.getString(res.getColumnIndex("from_language")));
                res2.setToLanguage(res.getString(res.getColumnIndex("to_language")));
                res2.setTimestamp(res.getLong(res.getColumnIndex("created_date")));
                res2.setLessonId(res.getInt(res.getColumnIndex("lesson_id")));
                res2.setImageFile(res.getString(res.getColumnIndex("image_uri")));
                res2.setPronunciation(res.getString(res.getColumnIndex("pronunciation")));

                array.add(res2);


                res.moveToNext();
            }
        }
        if (res != null) {
            res.close();
        }

        return array;
    }

    /**
     * Returns null when no history row has this id. pronunciation is not read here, so the
     * Flashcard leaves it unset even when the row has a value.
     */
    public Flashcard getHistory(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor res = db.rawQuery("SELECT * FROM history WHERE id = " + id,
                null);
        Flashcard res2 = null;
        if (res.moveToFirst()) {
            res2 = new Flashcard();
            res2.setId(res.getInt(res.getColumnIndex("id")));
            res2.setText(res.getString(res
                    .getColumnIndex("input_text")));
            res2.setTranslation(res.getString(res
                    .getColumnIndex("translate_text")));
            res2.setFromLanguage(res.getString(res
                    .getColumnIndex("from_language")));
            res2.setToLanguage(res.getString(res
                    .getColumnIndex("to_language")));
            res2.setTimestamp(res.getLong(res
                    .getColumnIndex("created_date")));
            res2.setHistoryType(res.getInt(res.getColumnIndex("history_type")));
            res2.setImageFile(res.getString(res.getColumnIndex("image_uri")));
        }
        res.close();

        return res2;
    }

    /**
     * Returns null when the id is absent, otherwise a Phrase carrying id, name and icon.
     */
    public Phrase getLesson(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor res = db.rawQuery("SELECT * FROM lesson WHERE id = " + id,
                null);
        Phrase res2 = null;
        if (res.moveToFirst()) {
            res2 = new Phrase();
            res2.setId(res.getInt(res.getColumnIndex("id")));
            res2.setName(res.getString(res
                    .getColumnIndex("name")));
            res2.setIconFile(res.getString(res
                    .getColumnIndex("icon_uri")));
        }
        res.close();

        return res2;
    }

    /**
     * max(id) over an empty table is NULL, which the cursor reads as 0, so insertLesson then
     * assigns id 1; an aggregate always returns one row, so the initial 1 is replaced.
     */
    public int getMaxLessonId() {
        int lessonId = 1;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("SELECT max(id) as MAX_LESSON_ID FROM lesson", null);

        if (res != null) {
            if (res.moveToFirst()) {
                lessonId = res.getInt(res.getColumnIndex("MAX_LESSON_ID"));
                res.close();
            }
        }

        return lessonId;
    }

    /**
     * Reads a word by row id with no created_date filter, so rows hidden from lesson lists are
     * still found; returns null when absent.
     */
    public Word getWord(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor res = db.rawQuery(
                "SELECT * FROM word WHERE id = " + id, null);
        Word res2 = null;
        if (res.moveToFirst()) {
            res2 = new Word();
            res2.setId(res.getInt(res.getColumnIndex("id")));
            res2.setText(res.getString(res
                    .getColumnIndex("input_text")));
            res2.setTranslation(res.getString(res
                    .getColumnIndex("translate_text")));
            res2.setFromLanguage(res.getString(res
                    .getColumnIndex("from_language")));
            res2.setToLanguage(res.getString(res
                    .getColumnIndex("to_language")));
            res2.setTimestamp(res.getLong(res
                    .getColumnIndex("created_date")));
            res2.setLessonId(res.getInt(res
                    .getColumnIndex("lesson_id")));
            res2.setImageFile(res.getString(res.getColumnIndex("image_uri")));
            res2.setPronunciation(res.getString(res
                    .getColumnIndex("pronunciation")));
        }
        res.close();

        return res2;
    }

    /**
     * Appends one history row without image_uri; true means insert did not throw.
     */
    public boolean insertHistory(String inputText, String translate,
                                 String pronunciation, String fromLanguage,
                                 String toLanguage, long dateCreated, int historyType) {
        this.getReadableDatabase();
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues;
        contentValues = new ContentValues();
        contentValues.put("input_text", inputText);
        contentValues.put("translate_text", translate);
        contentValues.put("from_language", fromLanguage);
        contentValues.put("to_language", toLanguage);
        // The caller's timestamp is what the created_date sorts in the history readers order by.
        contentValues.put("created_date", dateCreated);
        contentValues.put("history_type", historyType);

        // pronunciation must not be null, since trim is called on it; a blank value is not stored
        // and the column stays NULL.
        if (!"".contentEquals(pronunciation.trim())) {
            contentValues.put("pronunciation", pronunciation);
        }

        try {
            db.insert("history", null,
                    contentValues);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Picks the new id as max(id) + 1 rather than letting AUTOINCREMENT choose; with lessons 1, 2
     * and 5 the new one gets 6. The returned Phrase is built from the arguments, not read back
     * from the table.
     */
    public Phrase insertLesson(String name) {
        int newLessonId = getMaxLessonId() + 1;

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues;
        contentValues = new ContentValues();
        contentValues.put("name", name);
        // Writing id explicitly overrides the value AUTOINCREMENT would assign for this row.
        contentValues.put("id", newLessonId);
        db.insert("lesson", null,
                contentValues);

        Phrase p = new Phrase();
        p.setName(name);
        p.setId(newLessonId);

        return p;
    }

    /**
     * Same id rule as insertLesson, also storing iconUri, which the returned Phrase carries as its
     * icon file.
     */
    public Phrase insertLessonWithIcon(String name, String iconUri) {
        int newLessonId = getMaxLessonId() + 1;

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues;
        contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("id", newLessonId);
        contentValues.put("icon_uri", iconUri);
        db.insert("lesson", null,
                contentValues);

        Phrase p = new Phrase();
        p.setName(name);
        p.setId(newLessonId);
        p.setIconFile(iconUri);

        return p;
    }

    /**
     * Inserts or rewrites a word and returns an id. It first looks for a row with the same
     * input_text in lessonId, including rows with created_date -1; a match is rewritten only when
     * its id equals currentId, and currentId is returned either way. With no match, currentId 0
     * inserts and returns the new row id, and any other currentId rewrites that row, possibly
     * moving it into lessonId, or writes nothing when that row is gone.
     */
    public long saveWord(int lessonId, int currentId, String inputText,
                         String translate, String fromLanguage, String toLanguage,
                         long dateCreated, String pronunciation, String imageUri) {

        final SQLiteDatabase db1 = this.getReadableDatabase();
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor res;


        // This check keeps the per-lesson text rule before the unique index is reached: with word
        // 7 holding "hello" in lesson 2, saveWord(2, 0, "hello", ...) finds id 7, skips the write
        // and returns 0.
        res = db1.rawQuery("SELECT * FROM word WHERE input_text = " + android.database.DatabaseUtils.sqlEscapeString(inputText) + " AND lesson_id = " + lessonId,
                null);
        if (res.moveToFirst()) {
            // The matched row's image_uri, kept so its file can be removed once the update
            // replaces it.
            Integer existedWordId = res.getInt(res.getColumnIndex("id"));
            String oldAudioFile = res.getString(res.getColumnIndex("image_uri"));
            res.close();


            // update if existing word is the current word
            if (existedWordId == currentId) {

                ContentValues contentValues;
                contentValues = new ContentValues();
                contentValues.put("input_text", inputText);
                contentValues.put("translate_text", translate);
                contentValues.put("from_language", fromLanguage);
                contentValues.put("to_language", toLanguage);
                contentValues.put("pronunciation", pronunciation);
                contentValues.put("created_date", dateCreated);
                contentValues.put("lesson_id", lessonId);
                contentValues.put("image_uri", imageUri);



                // update the existing word row
                db.updateWithOnConflict("word", contentValues,
                        "id = ?",
                        new String[]{
                                Integer.toString(existedWordId)},
                        SQLiteDatabase.CONFLICT_IGNORE);

                // delete the old image file if it was replaced
                if (TextUtils2.isEmpty(oldAudioFile) == false
                        && oldAudioFile.equals(imageUri) == false) {

                    // Stored image names are relative to the app's files directory; with old a.jpg
                    // and new b.jpg, filesDir/a.jpg is removed after the row points at b.jpg.
                    // Nothing is deleted when TextUtils2.isEmpty reports the old name empty or the
                    // names are equal.
                    File oldAudio = new File(mContext.getFilesDir()
                            + "/" + oldAudioFile);
                    if (oldAudio.exists()) {
                        oldAudio.delete();
                    }
                }
            }

            // Returned also when a different row owns the text and nothing was written, so the
            // return value alone does not tell a skipped save from an update.
            return currentId;
        }

        ContentValues contentValues1;
        contentValues1 = new ContentValues();

        contentValues1.put("input_text", inputText);
        contentValues1.put("translate_text", translate);
        contentValues1.put("from_language", fromLanguage);
        contentValues1.put("to_language", toLanguage);
        contentValues1.put("pronunciation", pronunciation);
        contentValues1.put("created_date", dateCreated);
        contentValues1.put("lesson_id", lessonId);
        contentValues1.put("image_uri", imageUri);

        // currentId 0 always means a new word; insert returns the new row id as a long, or -1 if
        // the insert fails.
        if (currentId == 0)
            return db.insert("word", null, contentValues1);

        // Reached only when no row in lessonId has inputText, so the update below cannot hit the
        // unique (input_text, lesson_id) index.
        Word oldWord = getWord(currentId);


        // When the row to rewrite no longer exists, currentId is returned without any write.
        if (oldWord == null || oldWord.getId() == 0)
            return currentId;

        // Read before the update so the old file name survives the overwrite of image_uri.
        String oldWordFileName = oldWord.getImageFile();

        // update the word row with the given id
        db.updateWithOnConflict("word", contentValues1,
                "id = ?",
                new String[]{
                        Integer.toString(currentId)},
                SQLiteDatabase.CONFLICT_IGNORE);

        // delete the old image file if it was replaced
        if (TextUtils2.isEmpty(oldWordFileName) == false
                && oldWordFileName.equals(imageUri) == false) {

            // Same cleanup as the matched branch: the replaced file under getFilesDir() is deleted
            // only after the row no longer names it.
            File oldAudio = new File(mContext.getFilesDir()
                    + "/" + oldWordFileName);

            if (oldAudio.exists()) {
                oldAudio.delete();
            }
        }

        return currentId;
    }

    /**
     * Moves a history entry into the lesson as a new word (currentId 0), with created_date set to
     * now. The history row is deleted even when saveWord did not insert, for example because the
     * text was already in the lesson. pronunciation comes from pronunciation and image_uri from
     * imageFile, as the history searches read them.
     */
    public boolean saveHistoryToLesson(Flashcard f, Phrase sem) {
        SQLiteDatabase db1 = this.getWritableDatabase();
        saveWord(sem.getId(), 0, f.getText(), f.getTranslation(), f.getFromLanguage(), f.getToLanguage(),
                new Date().getTime(), f.getPronunciation(), f.getImageFile());

        // Runs after saveWord whatever saveWord did, and the method returns true in every case
        // that does not throw.
        db1.delete("history", "id = ?",
                new String[]{Integer.toString(f.getId())});

        return true;
    }

    /**
     * Passes the word's own id as currentId, so the row is rewritten in place, moved to sem's
     * lesson and given created_date now; if sem's lesson already holds another word with the same
     * text, nothing changes. Always returns true.
     */
    public boolean saveWordToLesson(Word f, Phrase sem) {
        this.getWritableDatabase();

        saveWord(sem.getId(), f.getId(), f.getText(), f.getTranslation(), f.getFromLanguage(), f.getToLanguage(),
                new Date().getTime(), f.getPronunciation(), f.getImageFile());

        return true;
    }

    /**
     * Like insertHistory but stores image_uri and no pronunciation, and returns a Flashcard built
     * from the arguments. The row id from insert is cast to int, so a failed insert, reported as
     * -1, gives id -1.
     */
    public Flashcard insertHistoryEntry(String inputText, String translate,
                                        String fromLanguage, String toLanguage,
                                        long dateCreated, int historyType, String imageUri) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues;
        contentValues = new ContentValues();
        contentValues.put("input_text", inputText);
        contentValues.put("translate_text", translate);
        contentValues.put("from_language", fromLanguage);
        contentValues.put("to_language", toLanguage);
        contentValues.put("created_date", dateCreated);
        contentValues.put("history_type", historyType);
        contentValues.put("image_uri", imageUri);

        int id = (int) db.insert("history", null, contentValues);

        Flashcard i = new Flashcard();
        i.setTimestamp(dateCreated);
        i.setText(inputText);
        i.setTranslation(translate);
        i.setFromLanguage(fromLanguage);
        i.setToLanguage(toLanguage);
        i.setHistoryType(historyType);
        i.setId(id);
        i.setImageFile(imageUri);

        return i;
    }

    /**
     * Changes only image_uri of one history row and returns true whether or not a row matched.
     */
    public boolean updateHistoryImage(Integer historyId, String iconUri) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues;
        contentValues = new ContentValues();
        contentValues.put("image_uri", iconUri);

        db.update("history", contentValues, "id = ?",
                new String[]{Integer.toString(historyId)});

        return true;
    }

    /**
     * Changes only image_uri of one word; CONFLICT_IGNORE cannot trigger, since image_uri is
     * outside the unique index. Returns true whether or not a row matched.
     */
    public boolean updateWordImage(Integer wordId, String audioFile) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues;
        contentValues = new ContentValues();
        contentValues.put("image_uri", audioFile);

        db.updateWithOnConflict("word", contentValues,
                "id = ?",
                new String[]{Integer
                        .toString(wordId)},
                SQLiteDatabase.CONFLICT_IGNORE);

        return true;
    }

    /**
     * Deletes all type 2 history and returns how many rows went.
     */
    public Integer deleteHistoryType2() {
        SQLiteDatabase db = this.getWritableDatabase();

        // The type is bound as the string "2"; SQLite compares it with the integer column
        // numerically through column affinity.
        return db.delete("history", "history_type = ? ",
                new String[]{"2"});
    }

    /**
     * Renames one lesson. A name already held by another lesson breaks the unique index, and
     * CONFLICT_IGNORE then leaves the row unchanged without error; the returned Phrase carries the
     * requested name and no icon.
     */
    public Phrase updateLessonName(int id, String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues;
        contentValues = new ContentValues();
        contentValues.put("name", name);

        db.updateWithOnConflict("lesson", contentValues, "id=?",
                new String[]{String.valueOf(id)},
                SQLiteDatabase.CONFLICT_IGNORE);

        Phrase p = new Phrase();
        p.setName(name);
        p.setId(id);

        return p;
    }

    /**
     * Deletes all type 1 history and returns how many rows went.
     */
    public Integer deleteHistoryType1() {
        SQLiteDatabase db = this.getWritableDatabase();

        return db.delete("history", "history_type = ? ",
                new String[]{"1"});
    }

    /**
     * Sets name and icon_uri together; under the unique index a taken name makes CONFLICT_IGNORE
     * skip the whole row update, icon included. The returned Phrase has no icon set.
     */
    public Phrase updateLesson(int id, String name, String image) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues;
        contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("icon_uri", image);

        db.updateWithOnConflict("lesson", contentValues, "id=?",
                new String[]{String.valueOf(id)},
                SQLiteDatabase.CONFLICT_IGNORE);

        Phrase p = new Phrase();
        p.setName(name);
        p.setId(id);

        return p;
    }

    /**
     * The parameter called name holds the icon URI; only icon_uri changes, so no unique conflict
     * can arise.
     */
    public void updateLessonIcon(int id, String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues;
        contentValues = new ContentValues();
        contentValues.put("icon_uri", name);

        db.updateWithOnConflict("lesson", contentValues, "id=?",
                new String[]{String.valueOf(id)},
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Clears memorized on every word of the lesson, including rows with created_date -1.
     */
    public void resetMemorizedInLesson(int lessonId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("memorized", 0);

        db.updateWithOnConflict("word", contentValues, "lesson_id = ?",
                new String[]{String.valueOf(lessonId)},
                SQLiteDatabase.CONFLICT_IGNORE);

    }

    /**
     * Type 2 counterpart of countHistoryType1 with the same keyword matching and the same raw
     * sortField and sortOrder rules; ORDER BY does not alter the single count row.
     */
    public int countHistoryType2(String searchKeyword, String sortField, String sortOrder) {
        int rowCount = 0;

        SQLiteDatabase db = this.getReadableDatabase();
        String escapedSearchKeyword = DatabaseUtils
                .sqlEscapeString("%" + searchKeyword + "%");
        Cursor res;

        if (sortField.equals("created_date")) {
            res = db.rawQuery(
                    "SELECT COUNT(*) AS countResult FROM history WHERE input_text LIKE " + escapedSearchKeyword + " AND history_type = 2 ORDER BY created_date " + sortOrder,
                    null);
        } else {
            res = db.rawQuery(
                    "SELECT COUNT(*) AS countResult FROM history WHERE input_text LIKE " + escapedSearchKeyword + " AND history_type = 2 ORDER BY " + sortField + " " + sortOrder,
                    null);
        }
        if (res != null) {
            res.moveToFirst();
            rowCount = res.getInt(res.getColumnIndex("countResult"));
            res.close();
        }

        return rowCount;
    }

    /**
     * Matches on word.getId(), the word row id.
     */
    public void updateMemorized(Word word, int flag) {
        // flag is stored as given, and searchWordsByMemorized compares against the same value, so
        // words written with 1 come back for checkCount 1.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("memorized", flag);

        db.updateWithOnConflict("word", contentValues, "id = ?",
                new String[]{String.valueOf(word.getId())},
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a new database file; the three tables carry no foreign keys to one
        // another, so their creation order does not matter.
        createHistoryTable(db);
        createLessonTable(db);
        createWordTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions 1 and 2 lose all history, lessons and words, since the tables are dropped and
        // recreated empty.
        if (oldVersion < 3) {
            // v2 or 1: delete and recreate db tables
            db.execSQL("DROP TABLE IF EXISTS history");
            db.execSQL("DROP TABLE IF EXISTS lesson");
            db.execSQL("DROP TABLE IF EXISTS word");
            onCreate(db);
        } else if (oldVersion == 3) {
            // v3: delete old "idx_input_text_history_type_history" on db table "history"
            try {
                final String CREATE_HISTORY_INDEX = "DROP INDEX IF EXISTS idx_input_text_history_type_history";
                db.execSQL(CREATE_HISTORY_INDEX);
            } catch (Exception ex) {
                // failed, so just delete and recreate db table
                db.execSQL("DROP TABLE IF EXISTS history");
                // Only the history table is rebuilt in this fallback, so lessons and words survive
                // while history is lost. Files already at version 4 never reach this method, since
                // it runs only when the stored version is lower.
                createHistoryTable(db);
            }
        }
    }

    /**
     * Counts every history row of every type with no keyword filter; COUNT(*) gives one row, so an
     * empty table yields 0.
     */
    public int countAllHistory() {
        int rowCount = 0;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery(
                "SELECT COUNT(*) AS countResult FROM history", null);
        if (res != null) {
            res.moveToFirst();
            rowCount = res.getInt(res.getColumnIndex("countResult"));
            res.close();
        }

        return rowCount;
    }


}
