/*
 * Stand-in for the real server's online exam and study-plan API (https://app.exam-service.example/apiApp/...),
 * as ExamsActivity, ExamResultsActivity, FKSActivity, FKSResultActivity, StudyListActivity, StudyDetailActivity,
 * CreatePracticeActivity, ContinueStudyActivity, ErrorStudyActivity and EndStudyActivity call it.
 * Exams come from data/exams.json (times relative to the server's start), plans from data/studies.json, papers
 * from data/papers. Per-user state (cached answers, scores, room reports, practices) is kept in memory.
 */
package stubserver;

import static stubserver.StubServer.err;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import stubserver.Paper.Q;
import stubserver.StubServer.Req;
import stubserver.StubServer.Route;

final class ExamApi {
    static final class Exam {
        String exId, exName, paper, retreat = "A", yzm = "";
        int start, window, minutes, rePaper;
        long begin() { return StubServer.base + start * 60_000L; }
        long end() { return begin() + window * 60_000L; }
    }

    static final class Sheet {
        final Map<Integer, String> answers = new LinkedHashMap<>();
        long submitted, lastSeen;
        double score;
        int heartbeats, leftRoom;
        String device = "";
    }

    static final class Plan {
        String studyId, studyTitle, creUserName, exercise, showanswer, studyCon;
        int daysAgo;
        String[] pool;
    }

    static final class Practice {
        int num;
        long created, done;
        final List<Q> qs = new ArrayList<>();
        final Map<Integer, String> answers = new LinkedHashMap<>();
    }

    private static final long GRACE = 5 * 60_000L;
    static final List<String> imagePaths = new ArrayList<>();
    private static final Map<String, List<Q>> papers = new HashMap<>();
    private static final Map<String, Exam> exams = new LinkedHashMap<>();
    private static final Map<String, Plan> plans = new LinkedHashMap<>();
    private static final Map<String, Sheet> sheets = new HashMap<>();
    private static final Map<String, List<Practice>> practices = new HashMap<>();
    private static final Random random = new Random();

    static void load(File data, Map<String, Route> routes) throws Exception {
        for (Exam e : StubServer.GSON.fromJson(StubServer.json(new File(data, "exams.json")).get("exams"), Exam[].class)) {
            paper(data, e.paper);
            exams.put(e.exId, e);
        }
        for (Plan p : StubServer.GSON.fromJson(StubServer.json(new File(data, "studies.json")).get("studies"), Plan[].class)) {
            for (String f : p.pool) paper(data, f);
            plans.put(p.studyId, p);
        }
        String[] names = {"examList", "score", "examInfo", "examRoomScreen", "examRoomIn", "cacheAnswer", "doExam", "examCheck",
            "studyList", "studyInfo", "studyContinue", "studyDo", "studyDoOk", "studyErrorSee", "studyDiyNew", "studyDiyContinue",
            "studyRecordList"};
        Route[] handlers = {ExamApi::examList, ExamApi::score, ExamApi::examInfo, ExamApi::roomScreen, ExamApi::roomIn,
            ExamApi::cacheAnswer, ExamApi::doExam, ExamApi::examCheck, ExamApi::studyList, ExamApi::studyInfo,
            ExamApi::studyContinue, ExamApi::studyDo, ExamApi::studyDoOk, ExamApi::studyErrorSee, ExamApi::studyDiyNew,
            ExamApi::studyDiyContinue, ExamApi::studyRecordList};
        for (int i = 0; i < names.length; i++) routes.put("/apiApp/" + names[i] + ".php", handlers[i]);
    }

    private static List<Q> paper(File data, String name) throws Exception {
        List<Q> qs = papers.get(name);
        if (qs == null) papers.put(name, qs = Paper.load(new File(data, "papers/" + name), imagePaths));
        return qs;
    }

    private static Sheet sheet(String exId, String uid) {
        return sheets.computeIfAbsent(exId + "|" + uid, k -> new Sheet());
    }

    private static String state(Exam e, Sheet s, long now) {
        if (s != null && s.submitted > 0) return "3-已交卷";
        return now < e.begin() ? "0-未开始" : now < e.end() ? "1-进行中" : "2-已结束";
    }

    /** Common gate: key = md5(salt + parts) and a user id. Returns an error reply or null. */
    private static Object gate(Req r, String salt, String... parts) {
        if (!StubServer.keyOk(r, salt, parts)) return err("key错误");
        if (r.get("userId").isEmpty()) return err("请先登录");
        return null;
    }

    // ---- online exams ----

    static Object examList(Req r) {
        String uid = r.get("userId");
        Object bad = gate(r, StubServer.SALT_APIKEY, uid);
        if (bad != null) return bad;
        List<Object> list = new ArrayList<>();
        long now = System.currentTimeMillis();
        if (r.get("p").isEmpty() || "1".equals(r.get("p")))
            for (Exam e : exams.values())
                list.add(map("exName", e.exName, "exId", e.exId, "status", state(e, sheets.get(e.exId + "|" + uid), now),
                        "exStartTime", StubServer.time(e.begin()), "exEndTime", StubServer.time(e.end()),
                        "exTime", String.valueOf(e.minutes * 60), "retreat", e.retreat));
        return ok(map("list", list, "p", r.get("p")));
    }

    static Object score(Req r) {
        String uid = r.get("userId");
        Object bad = gate(r, StubServer.SALT_APIKEY, uid);
        if (bad != null) return bad;
        List<Object> list = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Exam e : exams.values()) {
            Sheet s = sheets.get(e.exId + "|" + uid);
            boolean taken = s != null && s.submitted > 0;
            if (taken || now >= e.end())
                list.add(map("exName", e.exName, "exId", e.exId, "exPoint", taken ? StubServer.num(s.score).toString() : "0",
                        "exStartTime", StubServer.time(e.begin()), "exEndTime", StubServer.time(e.end()),
                        "endTime", taken ? StubServer.time(s.submitted) : "缺考", "rePaper", e.rePaper));
        }
        return ok(map("list", list));
    }

    static Object examInfo(Req r) {
        String uid = r.get("userId");
        Object bad = gate(r, StubServer.SALT_KEY, uid);
        if (bad != null) return bad;
        Exam e = exams.get(r.get("exId"));
        if (e == null) return err("考试不存在");
        Sheet s = sheet(e.exId, uid);
        String st = state(e, s, System.currentTimeMillis());
        if (!st.startsWith("1")) return err(st.startsWith("0") ? "考试尚未开始" : st.startsWith("3") ? "您已交卷" : "考试已结束");
        s.device = r.get("macId");
        return StubServer.xml(Paper.xml(papers.get(e.paper), e.yzm, "1", s.answers, false));
    }

    static Object roomScreen(Req r) {
        return room(r, true);
    }

    static Object roomIn(Req r) {
        return room(r, false);
    }

    /** examRoomScreen (screen=1 left the room, 2 came back) and the 10-second examRoomIn heartbeat. */
    private static Object room(Req r, boolean screen) {
        Exam e = exams.get(r.get("examId"));
        if (r.get("userId").isEmpty()) return err("请先登录");
        if (e == null) return err("考试不存在");
        Sheet s = sheet(e.exId, r.get("userId"));
        long now = System.currentTimeMillis();
        s.lastSeen = now;
        s.device = r.get("codeId") + " " + r.get("mobiName") + " " + r.get("ip");
        if (!screen) s.heartbeats++;
        else if ("1".equals(r.get("screen"))) s.leftRoom++;
        return ok(map("status", state(e, s, now), "remain", Math.max(0, (e.end() - now) / 1000), "leftRoom", s.leftRoom));
    }

    static Object cacheAnswer(Req r) {
        String uid = r.get("userId"), ex = r.get("exId");
        Object bad = gate(r, StubServer.SALT_KEY, uid, ex);
        if (bad != null) return bad;
        Exam e = exams.get(ex);
        if (e == null) return err("考试不存在");
        Sheet s = sheet(ex, uid);
        if (!state(e, s, System.currentTimeMillis()).startsWith("1")) return err("当前不能作答");
        Q q = find(papers.get(e.paper), r.get("queId"));
        if (q == null) return err("试题不存在");
        s.answers.put(q.id, r.get("answer"));
        return ok(map("queId", q.id));
    }

    static Object doExam(Req r) {
        String uid = r.get("userId");
        Object bad = gate(r, StubServer.SALT_KEY, uid);
        if (bad != null) return bad;
        Exam e = exams.get(r.get("exId"));
        if (e == null) return err("考试不存在");
        Sheet s = sheet(e.exId, uid);
        long now = System.currentTimeMillis();
        if (s.submitted > 0) return err("您已交卷，请勿重复提交");
        if (now < e.begin()) return err("考试尚未开始");
        if (now > e.end() + GRACE) return err("考试已结束，无法交卷");
        List<Q> qs = papers.get(e.paper);
        JsonElement data;
        try {
            data = JsonParser.parseString(r.get("examData").isEmpty() ? "[]" : r.get("examData"));
        } catch (RuntimeException x) {
            return err("答卷数据格式错误");
        }
        if (!data.isJsonArray()) return err("答卷数据格式错误");
        for (JsonElement el : data.getAsJsonArray()) {
            JsonObject o = el.getAsJsonObject();
            Q q = o.has("queid") ? find(qs, o.get("queid").getAsString()) : null;
            if (q != null && o.has("useranswer")) s.answers.put(q.id, o.get("useranswer").getAsString());
        }
        s.score = Paper.score(qs, s.answers);
        s.submitted = now;
        return ok(StubServer.num(s.score));
    }

    static Object examCheck(Req r) {
        String uid = r.get("userId");
        Object bad = gate(r, StubServer.SALT_APIKEY, uid);
        if (bad != null) return bad;
        Exam e = exams.get(r.get("exId"));
        if (e == null) return err("考试不存在");
        if (e.rePaper == 1) return err("此考试禁止复卷！");
        Sheet s = sheets.get(e.exId + "|" + uid);
        if ((s == null || s.submitted == 0) && System.currentTimeMillis() < e.end()) return err("考试尚未结束，暂不能复卷");
        return StubServer.xml(Paper.xml(papers.get(e.paper), "", "0", s == null ? null : s.answers, true));
    }

    private static Q find(List<Q> qs, String id) {
        for (Q q : qs) if (String.valueOf(q.id).equals(id.trim())) return q;
        return null;
    }

    // ---- study plans and their practices ----

    private static List<Practice> practices(String uid, String sid) {
        return practices.computeIfAbsent(sid + "|" + uid, k -> new ArrayList<>());
    }

    private static Practice practice(String uid, String sid, String num) {
        for (Practice p : practices(uid, sid)) if (String.valueOf(p.num).equals(num)) return p;
        return null;
    }

    private static List<Q> pool(Plan p) {
        List<Q> all = new ArrayList<>();
        for (String f : p.pool) all.addAll(papers.get(f));
        return all;
    }

    static Object studyList(Req r) {
        String uid = r.get("userId");
        Object bad = gate(r, StubServer.SALT_API, uid);
        if (bad != null) return bad;
        List<Object> list = new ArrayList<>();
        for (Plan p : plans.values())
            list.add(map("studyTitle", p.studyTitle, "iTime", StubServer.time(StubServer.base - p.daysAgo * 86_400_000L),
                    "creUserName", p.creUserName, "exercise", p.exercise, "studyId", p.studyId));
        return ok(map("list", list));
    }

    static Object studyInfo(Req r) {
        String uid = r.get("userId");
        Object bad = gate(r, StubServer.SALT_API, uid);
        if (bad != null) return bad;
        Plan p = plans.get(r.get("studyId"));
        return p == null ? err("学习计划不存在") : ok(map("studyId", p.studyId, "studyTitle", p.studyTitle, "studyCon", p.studyCon));
    }

    static Object studyDiyNew(Req r) {
        String uid = r.get("userId"), sid = r.get("studyId");
        Object bad = gate(r, StubServer.SALT_API, uid, sid);
        if (bad != null) return bad;
        Plan p = plans.get(sid);
        if (p == null) return err("学习计划不存在");
        if (!"1".equals(p.exercise)) return err("该学习计划没有配套练习");
        Map<String, Object> types = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Q q : pool(p)) {
            counts.merge(String.valueOf(q.type), 1, Integer::sum);
            types.put(String.valueOf(q.type), map("num", String.valueOf(counts.get(String.valueOf(q.type))), "queTypeName", q.typeName));
        }
        return ok(map("num", String.valueOf(practices(uid, sid).size() + 1), "typelist", types));
    }

    static Object studyDiyContinue(Req r) {
        String uid = r.get("userId"), sid = r.get("studyId"), num = r.get("num");
        Object bad = gate(r, StubServer.SALT_API, uid, sid, num);
        if (bad != null) return bad;
        Plan p = plans.get(sid);
        if (p == null) return err("学习计划不存在");
        if (!"1".equals(p.exercise)) return err("该学习计划没有配套练习");
        List<Practice> done = practices(uid, sid);
        if (!String.valueOf(done.size() + 1).equals(num)) return err("练习编号已失效，请重新进入");
        JsonObject want;
        try {
            want = JsonParser.parseString(r.get("queTypeNum")).getAsJsonObject();
        } catch (RuntimeException x) {
            return err("请输入题目数量");
        }
        List<Q> pool = pool(p), picked = new ArrayList<>();
        for (Map.Entry<String, JsonElement> w : want.entrySet()) {
            List<Q> ofType = new ArrayList<>();
            for (Q q : pool) if (String.valueOf(q.type).equals(w.getKey())) ofType.add(q);
            int n;
            try {
                n = Integer.parseInt(w.getValue().getAsString().trim());
            } catch (RuntimeException x) {
                return err("题目数量格式错误");
            }
            if (ofType.isEmpty()) return err("题型不存在：" + w.getKey());
            if (n <= 0 || n > ofType.size()) return err(ofType.get(0).typeName + "题目数量应为1～" + ofType.size());
            Collections.shuffle(ofType, random);
            picked.addAll(ofType.subList(0, n));
        }
        if (picked.isEmpty()) return err("请输入题目数量");
        picked.sort(Comparator.comparingInt(pool::indexOf));
        Practice pr = new Practice();
        pr.num = done.size() + 1;
        pr.created = System.currentTimeMillis();
        pr.qs.addAll(picked);
        done.add(pr);
        return ok(map("num", String.valueOf(pr.num), "queCount", picked.size()));
    }

    static Object studyContinue(Req r) {
        String uid = r.get("userId"), sid = r.get("studyId"), num = r.get("num");
        Object bad = gate(r, StubServer.SALT_API, uid, sid, num);
        if (bad != null) return bad;
        Plan plan = plans.get(sid);
        Practice p = practice(uid, sid, num);
        if (plan == null || p == null) return err("练习不存在");
        return StubServer.xml(Paper.xml(p.qs, "", p.done > 0 ? "0" : plan.showanswer, p.answers, true));
    }

    static Object studyDo(Req r) {
        String uid = r.get("userId"), sid = r.get("studyId"), num = r.get("num");
        Object bad = gate(r, StubServer.SALT_API, uid, sid, num);
        if (bad != null) return bad;
        Practice p = practice(uid, sid, num);
        if (p == null) return err("练习不存在");
        if (p.done > 0) return err("该练习已交卷");
        if (!"1".equals(r.get("type"))) return err("不支持的提交类型");
        JsonObject a;
        try {
            a = JsonParser.parseString(r.get("answer")).getAsJsonObject();
        } catch (RuntimeException x) {
            return err("答案格式错误");
        }
        Q q = a.has("queId") ? find(p.qs, a.get("queId").getAsString()) : null;
        if (q == null) return err("题目不在该练习中");
        String ua = a.has("userAnswer") && !a.get("userAnswer").isJsonNull() ? a.get("userAnswer").getAsString() : "";
        p.answers.put(q.id, ua);
        return ok(map("queId", q.id, "userStatus", Paper.status(q, ua)));
    }

    static Object studyDoOk(Req r) {
        String uid = r.get("userId"), sid = r.get("studyId"), num = r.get("num");
        Object bad = gate(r, StubServer.SALT_API, uid, sid, num);
        if (bad != null) return bad;
        Practice p = practice(uid, sid, num);
        if (p == null) return err("练习不存在");
        if (p.done > 0) return err("该练习已交卷");
        p.done = System.currentTimeMillis();
        return ok(summary(p));
    }

    private static Map<String, Object> summary(Practice p) {
        int right = 0;
        for (Q q : p.qs) if (Paper.right(q, p.answers.get(q.id))) right++;
        return map("num", String.valueOf(p.num), "iTime", StubServer.time(p.created), "queCount", String.valueOf(p.qs.size()),
                "doneCount", String.valueOf(p.answers.size()), "rightCount", String.valueOf(right),
                "status", p.done > 0 ? "1" : "0", "statusName", p.done > 0 ? "已交卷" : "未交卷");
    }

    static Object studyErrorSee(Req r) {
        String uid = r.get("userId"), sid = r.get("studyId");
        Object bad = gate(r, StubServer.SALT_API, uid, sid);
        if (bad != null) return bad;
        if (!plans.containsKey(sid)) return err("学习计划不存在");
        Map<Integer, Q> wrong = new LinkedHashMap<>();
        Map<Integer, String> answers = new HashMap<>();
        for (Practice p : practices(uid, sid))
            for (Q q : p.qs) {
                String a = p.answers.get(q.id);
                if (a == null) continue;
                if ("2".equals(Paper.status(q, a))) {
                    wrong.put(q.id, q);
                    answers.put(q.id, a);
                } else wrong.remove(q.id);
            }
        if (wrong.isEmpty()) return err("暂无错题");
        return StubServer.xml(Paper.xml(new ArrayList<>(wrong.values()), "", "0", answers, true));
    }

    /** For StudyRecordListActivity: the user's practices of a plan, oldest first. */
    static Object studyRecordList(Req r) {
        String uid = r.get("userId"), sid = r.get("studyId");
        Object bad = gate(r, StubServer.SALT_API, uid, sid);
        if (bad != null) return bad;
        if (!plans.containsKey(sid)) return err("学习计划不存在");
        List<Object> list = new ArrayList<>();
        for (Practice p : practices(uid, sid)) list.add(summary(p));
        return ok(map("list", list));
    }
}
