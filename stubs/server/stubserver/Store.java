/*
 * Stand-in for the series-tracking site and its API (written from the app's callers, not from the real service):
 * the state behind the stand-in server. Shows, episodes and news come from the data file (air dates relative to
 * today); users, their sessions and tokens, list statuses, watched marks, ratings, notes, delays, schedule settings
 * and activity feeds live here, and every action changes them so the next page or JSON shows it.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.*;

public class Store {
    /** List statuses as the app's TorampUtils names them, with the site's list names. */
    public static final Map<String, String> LISTS = new LinkedHashMap<>();
    static {
        LISTS.put("watching", "Смотрю");
        LISTS.put("want_to_see", "Планирую смотреть");
        LISTS.put("on_hold", "Временно не смотрю");
        LISTS.put("dropped", "Бросил смотреть");
        LISTS.put("completed", "Посмотрел");
    }

    public static class Show {
        public int id;
        public String type, title, original, status, channel, years, minutes, description;
        public List<String> genres = new ArrayList<>();
        public final List<Episode> episodes = new ArrayList<>();

        public TreeSet<Integer> seasons() {
            TreeSet<Integer> s = new TreeSet<>();
            for (Episode e : episodes) s.add(e.season);
            return s;
        }

        public String poster() { return id + ".jpg"; }
    }

    public static class Episode {
        public int id, show, season, number;
        public LocalDate date;
        public String title, original;

        public boolean released() { return !date.isAfter(LocalDate.now()); }
    }

    public record Activity(LocalDateTime when, String html) {}

    public static class User {
        public int id;
        public String login, email, password, gender = "male";
        public final Map<Integer, String> lists = new LinkedHashMap<>();   // show id -> status
        public final Set<Integer> watched = new HashSet<>();               // episode ids
        public final Map<Integer, Integer> ratings = new HashMap<>();
        public final Map<Integer, String> notes = new HashMap<>();
        public final Map<Integer, Integer> delays = new HashMap<>();       // show id -> days
        public int scheduleDays = 7;             // upcoming-episodes settings: days a released episode stays listed
        public boolean strictMode = false;       // ... and only the nearest episode of each show
        public final List<Activity> activity = new ArrayList<>();          // newest first
    }

    public final Map<String, String> genres = new LinkedHashMap<>();
    public final Map<String, String> showStatuses = new LinkedHashMap<>();
    public final Map<Integer, Show> shows = new LinkedHashMap<>();
    public final Map<Integer, Episode> episodes = new HashMap<>();
    public final List<String[]> news = new ArrayList<>();                  // {iso date, html}
    public final List<User> users = new ArrayList<>();
    final Map<String, User> sessions = new HashMap<>();                    // cookie auth -> user
    final Map<String, String> csrf = new HashMap<>();                      // cookie auth -> ajax_token
    final Map<String, User> tokens = new HashMap<>();                      // API bearer token -> user

    static Store load(Path file) throws IOException {
        Store s = new Store();
        LocalDate today = LocalDate.now();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "genre": s.genres.put(f[1], f[2]); break;
                case "showstatus": s.showStatuses.put(f[1], f[2]); break;
                case "show": {
                    Show sh = new Show();
                    sh.id = Integer.parseInt(f[1]);
                    sh.type = f[2]; sh.title = f[3]; sh.original = f[4];
                    sh.genres = Arrays.asList(f[5].split(","));
                    sh.status = f[6]; sh.channel = f[7]; sh.years = f[8]; sh.minutes = f[9]; sh.description = f[10];
                    s.shows.put(sh.id, sh);
                    break;
                }
                case "ep": {
                    Episode e = new Episode();
                    e.show = Integer.parseInt(f[1]);
                    e.season = Integer.parseInt(f[2]);
                    e.number = Integer.parseInt(f[3]);
                    e.id = e.show * 1000 + e.season * 100 + e.number;
                    e.date = today.plusDays(Integer.parseInt(f[4]));
                    e.title = f[5]; e.original = f[6];
                    s.shows.get(e.show).episodes.add(e);
                    s.episodes.put(e.id, e);
                    break;
                }
                case "news": s.news.add(new String[]{today.plusDays(Integer.parseInt(f[1])).toString(), f[2]}); break;
                case "user": s.addUser(f[1], f[2], f[3]).gender = f[4]; break;
                case "list": s.user(f[1]).lists.put(Integer.parseInt(f[2]), f[3]); break;
                case "rate": s.user(f[1]).ratings.put(Integer.parseInt(f[2]), Integer.parseInt(f[3])); break;
                default: throw new IOException("unknown record: " + line);
            }
        }
        return s;
    }

    public User addUser(String login, String email, String password) {
        User u = new User();
        u.id = users.size() + 1;
        u.login = login; u.email = email; u.password = password;
        users.add(u);
        return u;
    }

    /** The user with this login or e-mail (case-insensitive), or null. */
    public User user(String loginOrEmail) {
        for (User u : users)
            if (u.login.equalsIgnoreCase(loginOrEmail) || u.email.equalsIgnoreCase(loginOrEmail)) return u;
        return null;
    }

    public User userById(int id) {
        return id > 0 && id <= users.size() ? users.get(id - 1) : null;
    }

    /** A site login: new cookies {auth, ajax_token, kvotheWebSession}. */
    String[] newSession(User u) {
        String[] c = {token(), token(), token()};
        sessions.put(c[0], u);
        csrf.put(c[0], c[1]);
        return c;
    }

    String newToken(User u) {
        String t = token();
        tokens.put(t, u);
        return t;
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- actions: each one changes the state and, where the site shows it, adds to the user's activity ----

    /** status null or "no_status": the show leaves the user's lists. */
    public void setStatus(User u, Show s, String status) {
        if (status == null || status.equals("no_status")) {
            if (u.lists.remove(s.id) != null) log(u, "Удалил сериал " + link(s) + " из своих списков");
        } else {
            u.lists.put(s.id, status);
            log(u, "Добавил сериал " + link(s) + " в список «" + LISTS.get(status) + "»");
        }
    }

    public void setWatched(User u, Episode e, boolean watched) {
        if (watched ? u.watched.add(e.id) : u.watched.remove(e.id))
            log(u, (watched ? "Посмотрел" : "Отметил непросмотренной") + " серию " + e.season + "x"
                    + (e.number < 10 ? "0" : "") + e.number + " сериала " + link(shows.get(e.show)));
    }

    /** Marks the released episodes of a season (season null: of the whole show) watched or unwatched. */
    public void setSeasonWatched(User u, Show s, Integer season, boolean watched) {
        for (Episode e : s.episodes)
            if ((season == null || e.season == season) && e.released()) {
                if (watched) u.watched.add(e.id); else u.watched.remove(e.id);
            }
        String what = season == null ? "все серии" : season + " сезон";
        log(u, (watched ? "Посмотрел " : "Отметил непросмотренными ") + what + " сериала " + link(s));
    }

    /** score 0 takes the user's rating away. */
    public void rate(User u, Show s, int score) {
        if (score == 0) u.ratings.remove(s.id);
        else {
            u.ratings.put(s.id, score);
            log(u, "Оценил сериал " + link(s) + " на " + score);
        }
    }

    public void setNote(User u, Show s, String text) {
        if (text.isEmpty()) u.notes.remove(s.id); else u.notes.put(s.id, text);
        log(u, "Изменил заметку к сериалу " + link(s));
    }

    private void log(User u, String html) {
        u.activity.add(0, new Activity(LocalDateTime.now(), html));
    }

    static String link(Show s) {
        return "<a href=\"/schedule.php?id=" + s.id + "\" data-show-info=\"" + s.id + "\">" + Server.esc(s.title) + "</a>";
    }

    // ---- what the pages and the JSON are computed from ----

    /** {global rating, votes} from all users' ratings. */
    public double[] rating(Show s) {
        int sum = 0, votes = 0;
        for (User u : users) {
            Integer r = u.ratings.get(s.id);
            if (r != null) { sum += r; votes++; }
        }
        return new double[]{votes == 0 ? 0 : (double) sum / votes, votes};
    }

    public List<Show> inList(User u, String status) {
        List<Show> r = new ArrayList<>();
        for (Map.Entry<Integer, String> e : u.lists.entrySet())
            if (e.getValue().equals(status)) r.add(shows.get(e.getKey()));
        return r;
    }

    public List<Episode> unwatched(User u, Show s) {
        List<Episode> r = new ArrayList<>();
        for (Episode e : s.episodes) if (e.released() && !u.watched.contains(e.id)) r.add(e);
        return r;
    }

    /** The user's schedule: episodes of the shows they watch, released in the last scheduleDays days or still
     *  to come, by air date (strict mode: only the nearest one of each show). */
    public List<Episode> schedule(User u) {
        LocalDate from = LocalDate.now().minusDays(u.scheduleDays);
        List<Episode> r = new ArrayList<>();
        for (Show s : inList(u, "watching"))
            for (Episode e : s.episodes) {
                if (e.date.isBefore(from)) continue;
                r.add(e);
                if (u.strictMode) break;
            }
        r.sort(Comparator.comparing((Episode e) -> e.date).thenComparingInt(e -> e.id));
        return r;
    }
}
