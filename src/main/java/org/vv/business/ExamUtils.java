package org.vv.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.vv.shwords.XmlLoader;
import org.vv.vo.DifficultyExam;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Draws quiz questions from the question bank, org/vv/data/exam.xml on the class path.
 */
public class ExamUtils {

    /**
     * Returns count questions in random order, none twice.
     */
    public List<DifficultyExam> getDifficultyExams(int count) {
        NodeList nodes = XmlLoader.read("org/vv/data/exam.xml").getElementsByTagName("exam");
        List<DifficultyExam> exams = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element ele = (Element) nodes.item(i);
            List<String> options = Arrays.asList(ele.getAttribute("options").split("\\|"));
            exams.add(new DifficultyExam(ele.getAttribute("question"), options, ele.getAttribute("answer")));
        }
        Collections.shuffle(exams);
        return new ArrayList<>(exams.subList(0, count));
    }
}
