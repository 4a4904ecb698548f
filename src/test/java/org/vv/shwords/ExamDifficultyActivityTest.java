/*
 * Plays ExamDifficultyActivity's quiz through its views. start presses the start button, after
 * which the question panel sv must be visible. option picks a radio button by comparing its text
 * with the current exam's answer, and round answers all 25 questions. The tests check the
 * per-question flow and feedback, the score text, the rating bands, and that ExamUtils draws 25
 * distinct questions, each with its answer among its options.
 */
package org.vv.shwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.vv.business.ExamUtils;
import org.vv.vo.DifficultyExam;

@RunWith(RobolectricTestRunner.class)
public class ExamDifficultyActivityTest {
    private ExamDifficultyActivity activity;
    private TextView tvVerify;
    private TextView tvNext;

    @Before
    public void open() {
        activity = Robolectric.setupActivity(ExamDifficultyActivity.class);
        tvVerify = activity.findViewById(R.id.tv_verify);
        tvNext = activity.findViewById(R.id.tv_next);
    }

    private void start() throws InterruptedException {
        activity.findViewById(R.id.btn_start).performClick();
        Ui.waitFor(() -> activity.sv.getVisibility() == View.VISIBLE);
    }

    /** The current question's right option, or a wrong one. */
    private RadioButton option(boolean right) {
        // Reads activity.rbs and activity.exam directly, so it always matches the question on
        // screen; with right false it returns the first wrong option.
        for (RadioButton rb : activity.rbs) {
            if (rb.getText().toString().equals(activity.exam.getAnswer()) == right) {
                return rb;
            }
        }
        // Reached when no option fits, for example when an exam's answer matches no option text.
        throw new AssertionError("no such option");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Answers the first `right` questions right and the rest wrong; returns the start panel's text. */
    private String round(int right) throws InterruptedException {
        start();
        // 25 is the round length, the number the score text counts to; after the 25th question,
        // next ends the round and brings back llStart.
        for (int i = 0; i < 25; i++) {
            Ui.touch(option(i < right));
            tvNext.performClick();
        }
        assertEquals(View.VISIBLE, activity.llStart.getVisibility());
        return text(R.id.tv_tip);
    }

    @Test
    public void roundRunsFromStartToScore() throws InterruptedException {
        start();
        assertEquals("1/25", text(R.id.tv_score));
        assertEquals(activity.exam.getQuestion(), text(R.id.tv_sentence));
        // Next stays hidden until an option has been chosen.
        assertEquals(View.INVISIBLE, tvNext.getVisibility());

        String answer = activity.exam.getAnswer();
        Ui.touch(option(false));
        assertEquals(activity.getString(R.string.verify_wrong) + answer, tvVerify.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.dark_red), tvVerify.getCurrentTextColor());
        assertEquals(View.VISIBLE, tvNext.getVisibility());
        // The options are locked: a second press adds nothing.
        Ui.touch(option(true));
        assertEquals(activity.getString(R.string.verify_wrong) + answer, tvVerify.getText().toString());
        tvNext.performClick();

        assertEquals("2/25", text(R.id.tv_score));
        Ui.touch(option(true));
        assertEquals(activity.getString(R.string.verify_right), tvVerify.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.black), tvVerify.getCurrentTextColor());
        // Questions 3 to 25 are answered right, so only the first is wrong: 24 right in all.
        for (int i = 2; i < 25; i++) {
            tvNext.performClick();
            Ui.touch(option(true));
        }
        assertEquals("25/25", text(R.id.tv_score));
        assertEquals(activity.getString(R.string.complete), tvNext.getText().toString());
        tvNext.performClick();

        assertEquals(View.VISIBLE, activity.llStart.getVisibility());
        // 24 right at 4 points each gives 96, which falls in the band of rate40.
        assertEquals("96分\n\n" + activity.getString(R.string.rate40), text(R.id.tv_tip));
    }

    @Test
    public void ratingFollowsTheScoreBand() throws InterruptedException {
        // 9 right gives 36 (rate15) and 10 right gives 40 (rate20), so the band boundary lies
        // between 36 and 40; both rounds reuse the same activity's start panel.
        assertEquals("36分\n\n" + activity.getString(R.string.rate15), round(9));
        assertEquals("40分\n\n" + activity.getString(R.string.rate20), round(10));
    }

    @Test
    public void questionsAreDrawnOnceEachAndAnswerable() {
        // Draws from the real exam.xml; count must not exceed the number of exam elements, or
        // subList throws.
        List<DifficultyExam> exams = new ExamUtils().getDifficultyExams(25);
        assertEquals(25, exams.size());
        Set<String> questions = new HashSet<>();
        for (DifficultyExam exam : exams) {
            // Set.add returns false on a repeated question text, which would fail the draw-once
            // rule.
            assertTrue(questions.add(exam.getQuestion()));
            assertTrue(exam.getQuestion(), exam.getOptions().contains(exam.getAnswer()));
        }
    }
}
