package com.ixlatra.urduchinesetranslator;

/**
 * The lesson editor opened on an existing lesson: callers pass its row id as LESSON_ID.
 */
public class UpdateLessonActivity extends AddLessonActivity {
}
