package com.ixlatra.urduchinesetranslator.view;

/**
 * Listener for review action from quiz
 */
public interface OnReviewListener {

    /**
     * Called when the user asks to review a question.
     */
    void onReview(Question question);
}
