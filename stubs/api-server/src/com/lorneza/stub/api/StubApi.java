/*
 * Part of the stand-in of the app's REST API (stubs/api-server) for local runs and tests:
 * every endpoint of the app's WebAPIService under /api/v1/, answered from what is stored in
 * memory (users, OTPs, tokens, profiles, interests, questions, answers, media, favourites, follows,
 * abuse reports, notifications). Starting data: api-stub-data.json on the class path.
 */
package com.lorneza.stub.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorneza.stub.api.StubRequest.ApiError;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

final class StubApi {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Media type names by the request's type code: 1 Image, 2 Image + audio, 3 Video, 4 text only. */
    private static final String[] TYPES = {"", "Image", "Image-Audio", "Video", "Text"};
    private static final int PAGE_SIZE = 10;
    // notification_type codes the app routes on
    private static final int QUESTION_UPLOAD_SUCCESS = 1;
    private static final int ANSWER_UPLOAD_SUCCESS = 2;
    private static final int FOLLOW_ME = 5;
    private static final int ANSWER_TO_MY_QUESTION = 8;
    private static final int ASKED_QUESTION_TO_EXPERT = 14;

    static final class User {
        int id;
        int imageId;
        boolean expert;
        String mobile = "";
        String loginType = "1";
        String socialId = "";
        String deviceToken = "";
        String firstName = "";
        String lastName = "";
        String bio = "";
        String email = "";
        String degree = "";
        String fieldOfStudy = "";
        final Set<Integer> interests = new LinkedHashSet<>();
        final Set<Integer> followers = new LinkedHashSet<>();
    }

    /** What questions and answers share. */
    static class Post {
        int id;
        int userId;
        int type;
        int videoId;
        int audioId;
        String text = "";
        String created = LocalDateTime.now().format(DATE);
        final List<Integer> images = new ArrayList<>();
        final Set<Integer> favouredBy = new HashSet<>();
        final Set<Integer> abusedBy = new HashSet<>();
    }

    static final class Question extends Post {
        int askedTo = 1;
        final List<String> tags = new ArrayList<>();
        final List<Integer> interests = new ArrayList<>();
        final Set<Integer> experts = new LinkedHashSet<>();
    }

    static final class Answer extends Post {
        int questionId;
        boolean asExpert;
    }

    static final class Note {
        int id;
        int userId;
        int type;
        int relatedUserId;
        int questionId;
        boolean read;
        boolean expert;
        String text;
        String created = LocalDateTime.now().format(DATE);
    }

    private interface Handler {
        Object handle(StubRequest r, User me);
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean open;
        final Handler handler;

        Route(String method, Pattern pattern, boolean open, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.open = open;
            this.handler = handler;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final List<Route> routes = new ArrayList<>();
    private int lastId;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    /** verification_id -> {mobile number, type, code} */
    private final Map<String, String[]> otps = new HashMap<>();
    /** Numbers checked with a type-2 OTP, waiting for profile/change_mobile_number/. */
    private final Set<String> verifiedNumbers = new HashSet<>();
    private final Map<Integer, Question> questions = new LinkedHashMap<>();
    private final Map<Integer, Answer> answers = new LinkedHashMap<>();
    private final Map<Integer, StubMedia> media = new HashMap<>();
    private final List<Note> notes = new ArrayList<>();
    /** {reporter id, "question" / "answer", item id, reason id, reason text} */
    private final List<Object[]> reports = new ArrayList<>();
    /** interest id -> {name, placeholder colour} */
    private final Map<Integer, String[]> catalogue = new LinkedHashMap<>();
    private final Map<Integer, String> reasons = new LinkedHashMap<>();
    private final Set<String> expertNumbers = new HashSet<>();
    private final Map<Integer, StubMedia> interestImages = new HashMap<>();

    StubApi() {
        loadData();
        // auth and account
        on("POST", "auth/otp", true, this::sendOtp);
        on("POST", "auth/verify-otp", true, this::verifyOtp);
        on("POST", "social_media_login", true, this::socialLogin);
        on("POST", "auth/update-token", false, (r, me) -> {
            me.deviceToken = r.required("device_token");
            return message("Device token updated.");
        });
        on("POST", "auth/logout", false, (r, me) -> {
            tokens.remove(token(r));
            me.deviceToken = "";
            return message("Logged out.");
        });
        on("POST", "profile/change_mobile_number", false, this::changeMobileNumber);
        // profile, interests, follow
        on("GET", "profile/manage", false, (r, me) -> profile(r, me, me, ""));
        on("PUT", "profile/manage", false, this::updateProfile);
        on("POST", "profile/image", false, (r, me) -> {
            StubRequest.Upload file = r.files.get("image");
            if (file == null) throw new ApiError(400, "image is required.");
            me.imageId = store(1, file).id;
            return profile(r, me, me, "");
        });
        on("POST", "profile/other", false, (r, me) ->
                Collections.singletonMap("profile", profile(r, user(r.intField("user_id", 0)), me, "")));
        on("POST", "profile/follow", false, this::follow);
        on("GET", "profile/follower", false, (r, me) -> followers(r, me, me));
        on("GET", "profile/other/follower/{}", false, (r, me) -> followers(r, user(r.pathId(1)), me));
        on("GET", "profile/following", false, (r, me) -> following(r, me));
        on("GET", "profile/other/following/{}", false, (r, me) -> following(r, user(r.pathId(1))));
        on("GET", "interest/list", false, (r, me) -> {
            List<Object> list = new ArrayList<>();
            for (int id : catalogue.keySet()) list.add(interest(r, id, me.interests.contains(id)));
            return list;
        });
        on("POST", "interest/set", false, (r, me) -> {
            List<Integer> ids = interestIds(r.field("interest"));
            me.interests.clear();
            me.interests.addAll(ids);
            return message("Interests updated.");
        });
        on("GET", "profile/reason_list", false, (r, me) -> {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<Integer, String> e : reasons.entrySet()) list.add(obj("id", e.getKey(), "reason", e.getValue()));
            return list;
        });
        on("POST", "profile/expert/list", false, this::experts);
        // questions
        on("GET", "question/list/{}", false, (r, me) -> {
            int uid = r.pathId(1);
            return questionPage(r, me, q -> uid == 0 || q.userId == uid);
        });
        on("GET", "question/question_by_id/{}", false, (r, me) -> question(r, visibleQuestion(r.pathId(1), me), me));
        on("POST", "question/create", false, this::createQuestion);
        on("PUT", "question/update/{}", false, this::updateQuestion);
        on("DELETE", "question/delete/{}", false, (r, me) -> {
            Question q = own(questions.get(r.pathId(1)), me);
            questions.remove(q.id);
            answers.values().removeIf(a -> a.questionId == q.id);
            return message("Question deleted.");
        });
        on("POST", "question/abuse", false, (r, me) -> abuse(r, me, "question", visibleQuestion(r.intField("id", 0), me)));
        on("POST", "question/media", false, (r, me) -> attach(r, own(questions.get(r.intField("question_id", 0)), me)));
        on("POST", "question/favorite", false, (r, me) -> favourite(r, me, visibleQuestion(r.intField("id", 0), me)));
        on("GET", "question/favorite/list", false, (r, me) -> questionPage(r, me, q -> q.favouredBy.contains(me.id)));
        on("POST", "question/list_by_interest/{}", false, (r, me) -> {
            int interestId = r.pathId(1);
            return questionPage(r, me, q -> q.interests.contains(interestId));
        });
        on("GET", "question/answered_by_list/{}", false, (r, me) -> {
            int uid = r.pathId(1);
            return questionPage(r, me, q -> answeredBy(q, uid));
        });
        on("GET", "question/experts_question_list/{}", false, (r, me) -> {
            int uid = r.pathId(1);
            return questionPage(r, me, q -> q.experts.contains(uid) && !answeredBy(q, uid));
        });
        on("POST", "question/search", false, this::search);
        // answers
        on("GET", "question/answer_list/{}", false, (r, me) -> {
            Question q = visibleQuestion(r.pathId(1), me);
            List<Answer> list = new ArrayList<>();
            for (Answer a : answers.values()) if (a.questionId == q.id) list.add(0, a);
            List<Object> page = new ArrayList<>();
            for (Answer a : page(r, list)) page.add(answer(r, a, me));
            return page;
        });
        on("POST", "answer/create", false, this::createAnswer);
        on("PUT", "answer/update/{}", false, (r, me) -> {
            Answer a = own(answers.get(r.pathId(1)), me);
            int type = r.intField("type", a.type);
            if (type < 1 || type > 4) throw new ApiError(400, "type must be 1, 2, 3 or 4.");
            a.type = type;
            a.text = r.field("answer");
            dropMedia(a, r.field("deleted_media"));
            return obj("id", a.id);
        });
        on("DELETE", "answer/delete/{}", false, (r, me) -> {
            answers.remove(own(answers.get(r.pathId(1)), me).id);
            return message("Answer deleted.");
        });
        on("POST", "answer/media", false, (r, me) -> attach(r, own(answers.get(r.intField("answer_id", 0)), me)));
        on("POST", "answer/abuse", false, (r, me) -> abuse(r, me, "answer", visibleAnswer(r.intField("id", 0), me)));
        on("POST", "answer/favorite", false, (r, me) -> favourite(r, me, visibleAnswer(r.intField("id", 0), me)));
        on("GET", "answer/total_not_answers/{}", false, (r, me) -> {
            int uid = r.pathId(1);
            int count = 0;
            for (Question q : questions.values()) if (q.experts.contains(uid) && !answeredBy(q, uid)) count++;
            return obj("total_not_answers", count);
        });
        // notifications
        on("GET", "notification/list", false, (r, me) -> {
            List<Note> mine = new ArrayList<>();
            for (Note n : notes) if (n.userId == me.id) mine.add(0, n);
            List<Object> page = new ArrayList<>();
            for (Note n : page(r, mine)) page.add(note(n));
            return page;
        });
        on("GET", "notification_read_status/{}", false, (r, me) -> {
            for (Note n : notes) {
                if (n.id == r.pathId(1) && n.userId == me.id) {
                    n.read = true;
                    return message("Notification read.");
                }
            }
            throw new ApiError(404, "Notification not found.");
        });
    }

    // ---- dispatch

    private void on(String method, String path, boolean open, Handler handler) {
        routes.add(new Route(method, Pattern.compile(Pattern.quote(path).replace("{}", "\\E([^/]+)\\Q") + "/?"), open, handler));
    }

    synchronized Object handle(StubRequest r, String path) {
        boolean known = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) continue;
            known = true;
            if (!route.method.equals(r.method)) continue;
            r.groups = new String[m.groupCount()];
            for (int i = 0; i < r.groups.length; i++) r.groups[i] = m.group(i + 1);
            User me = route.open ? null : users.get(authenticate(r));
            return route.handler.handle(r, me);
        }
        throw new ApiError(known ? 405 : 404, known ? "Method not allowed." : "Not found.");
    }

    private int authenticate(StubRequest r) {
        Integer id = tokens.get(token(r));
        if (id == null) throw new ApiError(401, "Invalid or missing token. Please sign in again.");
        return id;
    }

    /** The token of "Authorization: TOKEN <t>", the scheme in any case. */
    private static String token(StubRequest r) {
        String header = r.authorization == null ? "" : r.authorization.trim();
        int space = header.indexOf(' ');
        return space > 0 && header.substring(0, space).equalsIgnoreCase("token") ? header.substring(space + 1).trim() : "";
    }

    // ---- auth

    private Object sendOtp(StubRequest r, User none) {
        String mobile = r.required("mobile_number");
        String type = r.field("type").isEmpty() ? "1" : r.field("type");
        if (!type.equals("1") && !type.equals("2")) throw new ApiError(400, "type must be 1 or 2.");
        if (type.equals("2")) {
            authenticate(r);
            if (userByMobile(mobile) != null) throw new ApiError(400, "This mobile number is already in use.");
        }
        otps.values().removeIf(o -> o[0].equals(mobile) && o[1].equals(type));
        String code = String.format("%06d", random.nextInt(1000000));
        String verificationId = newToken();
        otps.put(verificationId, new String[]{mobile, type, code});
        ApiStubServer.LOG.info("OTP for " + mobile + ": " + code);
        return obj("otp", code, "type", Integer.parseInt(type), "verification_id", verificationId, "mobile_number", mobile);
    }

    private Object verifyOtp(StubRequest r, User none) {
        String verificationId = r.required("verification_id");
        String[] otp = otps.get(verificationId);
        if (otp == null) throw new ApiError(400, "The verification id is invalid or expired.");
        if (!otp[2].equals(r.field("code"))) throw new ApiError(400, "The OTP is incorrect.");
        otps.remove(verificationId);
        if (otp[1].equals("2")) {
            verifiedNumbers.add(otp[0]);
            return message("Mobile number verified.");
        }
        User user = userByMobile(otp[0]);
        if (user == null) {
            user = newUser("1", "");
            user.mobile = otp[0];
        }
        user.deviceToken = r.field("device_token");
        return profile(r, user, user, issueToken(user));
    }

    /** The test helper: what auth/otp/ and auth/verify-otp/ do for a sign-in, in one step. */
    synchronized String signIn(String mobile) {
        User user = userByMobile(mobile);
        if (user == null) {
            user = newUser("1", "");
            user.mobile = mobile;
        }
        return issueToken(user);
    }

    private Object socialLogin(StubRequest r, User none) {
        String socialId = r.required("social_id");
        String loginType = r.field("login_type");
        if (!loginType.equals("2") && !loginType.equals("3") && !loginType.equals("4")) {
            throw new ApiError(400, "login_type must be 2, 3 or 4.");
        }
        User user = null;
        for (User u : users.values()) if (u.loginType.equals(loginType) && u.socialId.equals(socialId)) user = u;
        if (user == null) user = newUser(loginType, socialId);
        user.deviceToken = r.field("device_token");
        return profile(r, user, user, issueToken(user));
    }

    private Object changeMobileNumber(StubRequest r, User me) {
        String number = r.required("new_mobile_number");
        if (!r.field("old_mobile_number").equals(me.mobile)) throw new ApiError(400, "The old mobile number does not match.");
        if (userByMobile(number) != null) throw new ApiError(400, "This mobile number is already in use.");
        if (!verifiedNumbers.remove(number)) throw new ApiError(400, "Verify the new mobile number first.");
        me.mobile = number;
        return profile(r, me, me, "");
    }

    private User newUser(String loginType, String socialId) {
        User user = new User();
        user.id = ++lastId;
        user.loginType = loginType;
        user.socialId = socialId;
        users.put(user.id, user);
        return user;
    }

    private String issueToken(User user) {
        user.expert |= expertNumbers.contains(user.mobile);
        String token = newToken();
        tokens.put(token, user.id);
        return token;
    }

    private String newToken() {
        return new BigInteger(160, random).toString(16);
    }

    private User userByMobile(String mobile) {
        for (User u : users.values()) if (!u.mobile.isEmpty() && u.mobile.equals(mobile)) return u;
        return null;
    }

    private User user(int id) {
        User user = users.get(id);
        if (user == null) throw new ApiError(404, "User not found.");
        return user;
    }

    // ---- profile and follow

    private Object updateProfile(StubRequest r, User me) {
        if (!r.field("first_name").isEmpty()) me.firstName = r.field("first_name");
        if (!r.field("last_name").isEmpty()) me.lastName = r.field("last_name");
        if (!r.field("bio").isEmpty()) me.bio = r.field("bio");
        if (!r.field("education_degree").isEmpty()) me.degree = r.field("education_degree");
        if (!r.field("field_of_study").isEmpty()) me.fieldOfStudy = r.field("field_of_study");
        return profile(r, me, me, "");
    }

    private Object follow(StubRequest r, User me) {
        User other = user(r.intField("user_id", 0));
        if (other.id == me.id) throw new ApiError(400, "You can't follow yourself.");
        int type = r.intField("type", 0);
        if (type == 1) {
            if (other.followers.add(me.id)) notify(other.id, FOLLOW_ME, me, 0, name(me) + " started following you.", me.expert);
            return message("You are now following " + name(other) + ".");
        }
        if (type == 2) {
            other.followers.remove(me.id);
            return message("You unfollowed " + name(other) + ".");
        }
        throw new ApiError(400, "type must be 1 or 2.");
    }

    private Object followers(StubRequest r, User of, User me) {
        List<Object> list = new ArrayList<>();
        for (int id : of.followers) {
            User u = users.get(id);
            list.add(obj("id", u.id, "user_id", u.id, "first_name", u.firstName, "last_name", u.lastName, "bio", u.bio,
                    "image", image(r, u.imageId), "interests", interestNames(u.interests), "is_following", u.followers.contains(me.id)));
        }
        return list;
    }

    private Object following(StubRequest r, User of) {
        List<Object> list = new ArrayList<>();
        for (User u : users.values()) {
            if (!u.followers.contains(of.id)) continue;
            list.add(obj("id", u.id, "user_id", String.valueOf(u.id), "first_name", u.firstName, "last_name", u.lastName,
                    "bio", u.bio, "image", image(r, u.imageId), "interests", interestNames(u.interests)));
        }
        return list;
    }

    private Object experts(StubRequest r, User me) {
        Set<Integer> wanted = new HashSet<>(ids(r.field("ids")));
        List<Object> list = new ArrayList<>();
        for (User u : users.values()) {
            if (!u.expert || u.id == me.id || (!wanted.isEmpty() && Collections.disjoint(wanted, u.interests))) continue;
            int answered = 0;
            for (Answer a : answers.values()) if (a.userId == u.id) answered++;
            List<Object> interests = new ArrayList<>();
            for (int id : u.interests) interests.add(obj("id", id, "image", interestImage(r, id), "value", catalogue.get(id)[0]));
            list.add(obj("user_id", u.id, "first_name", u.firstName, "last_name", u.lastName, "bio", u.bio,
                    "image", image(r, u.imageId), "education_degree", u.degree, "field_of_study", u.fieldOfStudy,
                    "no_of_answered", answered, "interests", interests, "isSelected", false, "selectedInterestId", ""));
        }
        return list;
    }

    // ---- questions and answers

    private Object createQuestion(StubRequest r, User me) {
        Question q = new Question();
        readQuestion(r, q);
        q.askedTo = r.intField("asked_to", 1);
        if (q.askedTo < 1 || q.askedTo > 3) throw new ApiError(400, "asked_to must be 1, 2 or 3.");
        if (q.askedTo != 1) {
            for (int id : ids(r.field("experts"))) if (users.containsKey(id) && users.get(id).expert && id != me.id) q.experts.add(id);
        }
        q.id = ++lastId;
        q.userId = me.id;
        questions.put(q.id, q);
        for (int expert : q.experts) notify(expert, ASKED_QUESTION_TO_EXPERT, me, q.id, name(me) + " asked you a question.", me.expert);
        return obj("id", q.id);
    }

    /** asked_to and experts stay as they were: the app's edit path always sends 1 and "". */
    private Object updateQuestion(StubRequest r, User me) {
        Question q = own(questions.get(r.pathId(1)), me);
        readQuestion(r, q);
        dropMedia(q, r.field("deleted_media"));
        return message("Question updated.");
    }

    private void readQuestion(StubRequest r, Question q) {
        int type = r.intField("type", 0);
        if (type < 1 || type > 3) throw new ApiError(400, "type must be 1, 2 or 3.");
        String text = r.required("question");
        List<Integer> interests = interestIds(r.field("interest"));
        q.type = type;
        q.text = text;
        q.interests.clear();
        q.interests.addAll(interests);
        q.tags.clear();
        for (String tag : r.field("tags").split(",")) {
            tag = tag.trim().replaceFirst("^#+", "");
            if (!tag.isEmpty()) q.tags.add(tag);
        }
    }

    private Object createAnswer(StubRequest r, User me) {
        Question q = visibleQuestion(r.intField("id", 0), me);
        if (!canAnswer(q, me)) throw new ApiError(403, "You can't answer this question.");
        Answer a = new Answer();
        a.type = r.intField("type", 0);
        if (a.type < 1 || a.type > 4) throw new ApiError(400, "type must be 1, 2, 3 or 4.");
        a.text = a.type == 4 ? r.required("answer") : r.field("answer");
        a.asExpert = r.intField("answer_as", 2) == 1 && me.expert;
        a.id = ++lastId;
        a.userId = me.id;
        a.questionId = q.id;
        answers.put(a.id, a);
        if (q.userId != me.id) {
            notify(q.userId, ANSWER_TO_MY_QUESTION, me, q.id, name(me) + " answered your question.", a.asExpert);
        }
        return obj("id", a.id);
    }

    /** One file of question/media/ or answer/media/: type 1 image (added), 2 video, 3 audio (replaced). */
    private Object attach(StubRequest r, Post post) {
        StubRequest.Upload file = r.files.get("media");
        if (file == null) throw new ApiError(400, "media is required.");
        int kind = r.intField("type", 0);
        if (kind < 1 || kind > 3) throw new ApiError(400, "type must be 1, 2 or 3.");
        StubMedia stored = store(kind, file);
        if (kind == 1) post.images.add(stored.id);
        else if (kind == 2) post.videoId = stored.id;
        else post.audioId = stored.id;
        // The batch's last file: tell the author that the question or answer is complete
        boolean answer = post instanceof Answer;
        if ("1".equals(r.field("isLastMedia"))) notify(post.userId, answer ? ANSWER_UPLOAD_SUCCESS : QUESTION_UPLOAD_SUCCESS, users.get(post.userId),
                answer ? ((Answer) post).questionId : post.id, answer ? "Your answer is uploaded." : "Your question is uploaded.", false);
        return obj("message", "Media uploaded.", "id", stored.id);
    }

    private void dropMedia(Post post, String deleted) {
        for (int id : ids(deleted)) {
            post.images.remove(Integer.valueOf(id));
            if (post.videoId == id) post.videoId = 0;
            if (post.audioId == id) post.audioId = 0;
        }
    }

    private Object abuse(StubRequest r, User me, String kind, Post post) {
        int reasonId = r.intField("reason_id", -1);
        String text = r.field("reason_text");
        if (reasonId == 0 ? text.isEmpty() : !reasons.containsKey(reasonId)) throw new ApiError(400, "Choose a reason.");
        post.abusedBy.add(me.id);
        reports.add(new Object[]{me.id, kind, post.id, reasonId, reasonId == 0 ? text : reasons.get(reasonId)});
        return message("Thank you. Your report has been sent.");
    }

    private Object favourite(StubRequest r, User me, Post post) {
        int type = r.intField("type", -1);
        if (type == 1) post.favouredBy.add(me.id);
        else if (type == 0) post.favouredBy.remove(me.id);
        else throw new ApiError(400, "type must be 0 or 1.");
        return message(type == 1 ? "Added to favourites." : "Removed from favourites.");
    }

    private Object search(StubRequest r, User me) {
        String type = r.field("search_type");
        if (!type.equals("1") && !type.equals("2") && !type.equals("3")) throw new ApiError(400, "search_type must be 1, 2 or 3.");
        String text = r.field("search_text").toLowerCase();
        List<Object> foundQuestions = new ArrayList<>();
        List<Object> foundUsers = new ArrayList<>();
        if (!type.equals("3")) {
            foundQuestions = questionPage(r, me, q -> {
                StringBuilder all = new StringBuilder(q.text).append('\n').append(String.join("\n", q.tags));
                for (int id : q.interests) all.append('\n').append(catalogue.get(id)[0]);
                return all.toString().toLowerCase().contains(text);
            });
        }
        if (!type.equals("2")) {
            List<User> matches = new ArrayList<>();
            for (User u : users.values()) {
                if (u.id != me.id && (u.firstName + " " + u.lastName + "\n" + u.bio).toLowerCase().contains(text)) matches.add(u);
            }
            for (User u : page(r, matches)) {
                List<Object> interests = new ArrayList<>();
                for (int id : u.interests) interests.add(obj("id", String.valueOf(id), "image", interestImage(r, id), "value", catalogue.get(id)[0]));
                foundUsers.add(obj("user_id", u.id, "first_name", u.firstName, "last_name", u.lastName, "bio", u.bio,
                        "image", image(r, u.imageId), "interests", interests));
            }
        }
        return obj("question", foundQuestions, "user", foundUsers);
    }

    /** The caller's page of the questions it may see that match, newest first. */
    private List<Object> questionPage(StubRequest r, User me, Predicate<Question> filter) {
        List<Question> list = new ArrayList<>();
        for (Question q : questions.values()) if (visible(q, me) && filter.test(q)) list.add(0, q);
        List<Object> page = new ArrayList<>();
        for (Question q : page(r, list)) page.add(question(r, q, me));
        return page;
    }

    private static <T> List<T> page(StubRequest r, List<T> list) {
        int from = Math.min(list.size(), (r.page() - 1) * PAGE_SIZE);
        return list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
    }

    /** asked_to 2 (experts only): seen by its author and the experts it was asked to. */
    private static boolean visible(Question q, User me) {
        return q.askedTo != 2 || q.userId == me.id || q.experts.contains(me.id);
    }

    private static boolean canAnswer(Question q, User me) {
        return q.userId != me.id && (q.askedTo != 2 || q.experts.contains(me.id));
    }

    private boolean answeredBy(Question q, int userId) {
        for (Answer a : answers.values()) if (a.questionId == q.id && a.userId == userId) return true;
        return false;
    }

    private Question visibleQuestion(int id, User me) {
        Question q = questions.get(id);
        if (q == null || !visible(q, me)) throw new ApiError(404, "Question not found.");
        return q;
    }

    private Answer visibleAnswer(int id, User me) {
        Answer a = answers.get(id);
        if (a == null) throw new ApiError(404, "Answer not found.");
        visibleQuestion(a.questionId, me);
        return a;
    }

    private static <T extends Post> T own(T post, User me) {
        if (post == null) throw new ApiError(404, "Not found.");
        if (post.userId != me.id) throw new ApiError(403, "Only its author can change this.");
        return post;
    }

    private void notify(int userId, int type, User from, int questionId, String text, boolean expert) {
        Note n = new Note();
        n.id = ++lastId;
        n.userId = userId;
        n.type = type;
        n.relatedUserId = from.id;
        n.questionId = questionId;
        n.text = text;
        n.expert = expert;
        notes.add(n);
    }

    // ---- JSON shapes the app reads

    private Map<String, Object> profile(StubRequest r, User u, User viewer, String token) {
        int following = 0;
        for (User other : users.values()) if (other.followers.contains(u.id)) following++;
        List<Object> interests = new ArrayList<>();
        for (int id : u.interests) interests.add(interest(r, id, true));
        return obj("id", u.id, "image", image(r, u.imageId), "first_name", u.firstName, "last_name", u.lastName,
                "bio", u.bio, "email", u.email, "username", u.mobile, "login_type", u.loginType,
                "education_degree", u.degree, "field_of_study", u.fieldOfStudy, "follower", u.followers.size(),
                "following", following, "is_following", u.followers.contains(viewer.id), "is_expert", u.expert,
                "token", token, "interest", interests);
    }

    private Map<String, Object> interest(StubRequest r, int id, boolean selected) {
        return obj("id", id, "value", catalogue.get(id)[0], "image", interestImage(r, id), "is_selected", selected);
    }

    private Map<String, Object> question(StubRequest r, Question q, User me) {
        User author = users.get(q.userId);
        int answered = 0;
        boolean byExpert = false;
        for (Answer a : answers.values()) {
            if (a.questionId != q.id) continue;
            answered++;
            byExpert |= users.containsKey(a.userId) && users.get(a.userId).expert;
        }
        List<Object> interests = new ArrayList<>();
        for (int id : q.interests) interests.add(obj("interest", catalogue.get(id)[0], "interest_id", id));
        Map<String, Object> json = post(r, q, author, me);
        json.putAll(obj("question", q.text, "tags", q.tags, "total_answered", String.valueOf(answered),
                "total_favourite", String.valueOf(q.favouredBy.size()), "interests", interests,
                "selectedInterestId", "", "can_answer", canAnswer(q, me), "answered_by_expert", byExpert,
                "asked_to", String.valueOf(q.askedTo)));
        return json;
    }

    private Map<String, Object> answer(StubRequest r, Answer a, User me) {
        Map<String, Object> json = post(r, a, users.get(a.userId), me);
        json.putAll(obj("answer", a.text, "is_expert", a.asExpert));
        return json;
    }

    private Map<String, Object> post(StubRequest r, Post p, User author, User me) {
        List<Object> images = new ArrayList<>();
        for (int id : p.images) {
            StubMedia m = media.get(id);
            images.add(obj("id", id, "media_type", "image", "width", m.width, "height", m.height, "media_url", r.url(m.path())));
        }
        StubMedia video = media.get(p.videoId);
        return obj("id", p.id, "user_id", p.userId, "type", TYPES[p.type], "status", 1, "media", images,
                "favorite", p.favouredBy.contains(me.id), "abuse", p.abusedBy.contains(me.id), "created_ts", p.created,
                "image", image(r, author.imageId), "created_by", name(author), "video", image(r, p.videoId),
                "video_id", p.videoId == 0 ? "" : String.valueOf(p.videoId), "width", video == null ? 0 : video.width,
                "height", video == null ? 0 : video.height, "video_thumb_url", "", "audio", image(r, p.audioId),
                "audio_id", p.audioId == 0 ? "" : String.valueOf(p.audioId));
    }

    private Map<String, Object> note(Note n) {
        Question q = questions.get(n.questionId);
        return obj("notification", n.text, "status", n.read ? "1" : "2", "is_send", "1",
                "related_user_id", String.valueOf(n.relatedUserId), "question_id", n.questionId == 0 ? "" : String.valueOf(n.questionId),
                "question_title", q == null ? "" : q.text, "notification_type", String.valueOf(n.type),
                "notification_id", String.valueOf(n.id), "created_at", n.created, "is_expert", n.expert);
    }

    private static String name(User u) {
        return (u.firstName + " " + u.lastName).trim();
    }

    /** Absolute URL of a stored file, "" when there is none. */
    private String image(StubRequest r, int mediaId) {
        StubMedia m = media.get(mediaId);
        return m == null ? "" : r.url(m.path());
    }

    private String interestImage(StubRequest r, int id) {
        return r.url("/media/interest/" + id + ".png");
    }

    private String interestNames(Set<Integer> ids) {
        List<String> names = new ArrayList<>();
        for (int id : ids) names.add(catalogue.get(id)[0]);
        return String.join(",", names);
    }

    /** Interest ids of "4,9,12": at least one, each in the catalogue. */
    private List<Integer> interestIds(String text) {
        List<Integer> ids = ids(text);
        if (ids.isEmpty()) throw new ApiError(400, "Choose at least one interest.");
        for (int id : ids) if (!catalogue.containsKey(id)) throw new ApiError(400, "Unknown interest " + id + ".");
        return ids;
    }

    private static List<Integer> ids(String text) {
        List<Integer> ids = new ArrayList<>();
        for (String part : text.split(",")) {
            try {
                if (!part.trim().isEmpty() && !ids.contains(Integer.parseInt(part.trim()))) ids.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "Not a list of ids: " + text);
            }
        }
        return ids;
    }

    private static Map<String, Object> message(String text) {
        return obj("message", text);
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    // ---- media files

    private StubMedia store(int kind, StubRequest.Upload file) {
        String name = file.fileName.toLowerCase();
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        String[][] known = {{".jpg", "image/jpeg"}, {".jpeg", "image/jpeg"}, {".png", "image/png"}, {".gif", "image/gif"},
                {".webp", "image/webp"}, {".mp4", "video/mp4"}, {".3gp", "video/3gpp"}, {".mp3", "audio/mpeg"},
                {".m4a", "audio/mp4"}, {".aac", "audio/aac"}, {".wav", "audio/wav"}, {".amr", "audio/amr"}};
        String type = file.contentType.contains("*") ? new String[]{"", "image/jpeg", "video/mp4", "audio/mpeg"}[kind] : file.contentType;
        for (String[] k : known) if (k[0].equals(extension)) type = k[1];
        int width = 0;
        int height = 0;
        if (kind == 1) {
            try {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.data));
                if (image != null) {
                    width = image.getWidth();
                    height = image.getHeight();
                }
            } catch (IOException | RuntimeException e) {
                // not a picture ImageIO reads: its size stays unknown (0)
            }
        }
        StubMedia stored = new StubMedia(++lastId, kind, type, extension.matches("\\.[a-z0-9]{1,5}") ? extension : "", file.data, width, height);
        media.put(stored.id, stored);
        return stored;
    }

    /** The file at /media/<id>[.ext], or the placeholder picture /media/interest/<id>.png. */
    synchronized StubMedia media(StubRequest r, String path) {
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) throw new ApiError(405, "Method not allowed.");
        Matcher m = Pattern.compile("(interest/)?(\\d+)(\\.[a-z0-9]+)?").matcher(path);
        if (!m.matches()) throw new ApiError(404, "Not found.");
        int id = Integer.parseInt(m.group(2));
        StubMedia found = m.group(1) == null ? media.get(id) : interestImages.computeIfAbsent(id, this::placeholder);
        if (found == null) throw new ApiError(404, "Not found.");
        return found;
    }

    /** A plain square in the interest's colour. */
    private StubMedia placeholder(int interestId) {
        String[] interest = catalogue.get(interestId);
        if (interest == null) return null;
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(interest[1]));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new StubMedia(0, 1, "image/png", ".png", png.toByteArray(), 96, 96);
    }

    private void loadData() {
        InputStream in = StubApi.class.getResourceAsStream("/api-stub-data.json");
        if (in == null) throw new IllegalStateException("api-stub-data.json is not on the class path");
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject data = new JsonParser().parse(reader).getAsJsonObject();
            for (JsonElement e : data.getAsJsonArray("interests")) {
                JsonObject o = e.getAsJsonObject();
                catalogue.put(o.get("id").getAsInt(), new String[]{o.get("value").getAsString(), o.get("color").getAsString()});
            }
            for (JsonElement e : data.getAsJsonArray("reasons")) {
                reasons.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject().get("reason").getAsString());
            }
            for (JsonElement e : data.getAsJsonArray("experts")) expertNumbers.add(e.getAsString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
