/*
 * Stand-in for the real server's paper store: reads the exam/practice papers in data/papers (the app's paper XML
 * plus the server-only score attribute), writes them back in the exact shape FKSActivity / ContinueStudyActivity
 * parse, and grades answers the way the app writes them ("A C" for several options, blanks separated by spaces).
 */
package stubserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Paper {
    /** One question of a paper; {@code stem} is the shared PublicQueText of group (A3) questions, else "". */
    static final class Q {
        int id, type, cateId;
        String typeName = "", stem = "", text = "", key = "", prompt = "";
        double score = 1;
        final List<String[]> opts = new ArrayList<>();
    }

    private static final Pattern URL_IMG = Pattern.compile("\\[https?://[^/\\]]+(/[^\\]]*?\\.png)\\]");

    static List<Q> load(File f, List<String> imagePaths) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
        List<Q> qs = new ArrayList<>();
        NodeList lists = root.getElementsByTagName("QuestionList");
        for (int i = 0; i < lists.getLength(); i++) {
            Element ql = (Element) lists.item(i);
            int cate = Integer.parseInt(ql.getAttributes().item(0).getNodeValue());
            int type = Integer.parseInt(text(ql, "queTypeId").trim());
            String typeName = text(ql, "queTypeName"), stem = "";
            for (Node n = ql.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) continue;
                Element e = (Element) n;
                if ("PublicQuestion".equals(e.getTagName())) stem = e.getAttribute("PublicQueText");
                if (!"Question".equals(e.getTagName())) continue;
                Q q = new Q();
                q.id = Integer.parseInt(text(e, "queId").trim());
                q.type = type; q.cateId = cate; q.typeName = typeName; q.stem = stem;
                q.text = text(e, "queText"); q.key = text(e, "RightAnswer"); q.prompt = text(e, "prompt");
                if (!e.getAttribute("score").isEmpty()) q.score = Double.parseDouble(e.getAttribute("score"));
                NodeList os = e.getElementsByTagName("option");
                for (int j = 0; j < os.getLength(); j++)
                    q.opts.add(new String[] {text((Element) os.item(j), "optionName"), text((Element) os.item(j), "optionValue")});
                Matcher m = URL_IMG.matcher(q.text + q.prompt);
                while (m.find()) imagePaths.add(m.group(1));
                qs.add(q);
            }
        }
        return qs;
    }

    private static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent();
    }

    /**
     * The paper as the app reads it: {@code <root>}, ExamList@yzm, ExamQuestions@showanswer, one QuestionList per run
     * of questions of one category and type, PublicQuestion before the questions it applies to, queId first in
     * each Question. {@code keys} adds RightAnswer/prompt and graded userStatus; without them a given answer only
     * shows as status 1 (done), so an exam paper gives nothing away.
     */
    static String xml(List<Q> qs, String yzm, String showAnswer, Map<Integer, String> answers, boolean keys) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root><ExamList yzm=\"")
                .append(esc(yzm)).append("\"><ExamQuestions showanswer=\"").append(showAnswer).append("\">\n");
        Q prev = null;
        String stem = null;
        for (Q q : qs) {
            if (prev == null || prev.cateId != q.cateId || prev.type != q.type) {
                if (prev != null) b.append("</QuestionList>\n");
                b.append("<QuestionList cateId=\"").append(q.cateId).append("\"><queTypeId>").append(q.type)
                        .append("</queTypeId><queTypeName>").append(esc(q.typeName)).append("</queTypeName>");
                stem = null;
            }
            if (!q.stem.equals(stem)) b.append("<PublicQuestion PublicQueText=\"").append(esc(stem = q.stem)).append("\"/>");
            String a = answers == null ? null : answers.get(q.id);
            String st = keys ? status(q, a) : (a == null || a.isEmpty() ? "0" : "1");
            b.append("\n<Question><queId>").append(q.id).append("</queId><queText>").append(esc(q.text))
                    .append("</queText><userStatus>").append(st).append("</userStatus><userAnswer>").append(esc(a == null ? "" : a))
                    .append("</userAnswer><RightAnswer>").append(keys ? esc(q.key) : "").append("</RightAnswer><prompt>")
                    .append(keys ? esc(q.prompt) : "").append("</prompt>");
            for (String[] o : q.opts)
                b.append("<option><optionName>").append(esc(o[0])).append("</optionName><optionValue>").append(esc(o[1]))
                        .append("</optionValue></option>");
            b.append("</Question>");
            prev = q;
        }
        if (prev != null) b.append("\n</QuestionList>\n");
        return b.append("</ExamQuestions></ExamList></root>\n").toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static boolean choice(int t) {
        return Arrays.asList(1, 2, 3, 7, 11, 19, 21, 4, 6, 20, 22, 29).contains(t);
    }

    static boolean blank(int t) {
        return t == 10 || t == 12 || t == 14 || t == 27;
    }

    /** Choice: same set of option letters ("A C", "AC", "A|#|C" alike); fill-in: same blanks in order; text: same words. */
    static boolean right(Q q, String a) {
        if (a == null || a.trim().isEmpty() || q.key.trim().isEmpty()) return false;
        if (choice(q.type)) return letters(q.key).equals(letters(a));
        if (blank(q.type)) return parts(q.key).equals(parts(a));
        return squash(q.key).equalsIgnoreCase(squash(a));
    }

    /** userStatus as the app stores it: 0 not done, 2 wrong, 3 right. */
    static String status(Q q, String a) {
        return a == null || a.trim().isEmpty() ? "0" : right(q, a) ? "3" : "2";
    }

    static double score(List<Q> qs, Map<Integer, String> answers) {
        double s = 0;
        for (Q q : qs) if (right(q, answers.get(q.id))) s += q.score;
        return s;
    }

    private static String letters(String s) {
        return s.toUpperCase().replace("|#|", " ").chars().filter(c -> c >= 'A' && c <= 'Z').distinct().sorted()
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
    }

    private static List<String> parts(String s) {
        String[] p = s.contains("|#|") ? s.split("\\|#\\|") : s.trim().split("\\s+");
        return Arrays.stream(p).map(x -> squash(x).toLowerCase()).collect(Collectors.toList());
    }

    private static String squash(String s) {
        return s.replace("|#|", "").replaceAll("[\\s\\p{P}]", "");
    }
}
