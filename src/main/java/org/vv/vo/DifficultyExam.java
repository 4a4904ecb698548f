/*
 * One quiz question as ExamUtils builds it from an exam element: options is the options attribute
 * split on "|", and answer must equal one option's text exactly, since the right option is found
 * by text match.
 */
package org.vv.vo;

import java.util.List;

/**
 * A quiz question; answer is the text of the right option.
 */
public class DifficultyExam {
    private final String question;
    private final List<String> options;
    private final String answer;

    public DifficultyExam(String question, List<String> options, String answer) {
        this.question = question;
        this.options = options;
        this.answer = answer;
    }

    public String getQuestion() {
        return question;
    }

    public List<String> getOptions() {
        return options;
    }

    public String getAnswer() {
        return answer;
    }
}
