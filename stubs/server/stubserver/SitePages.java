/*
 * Stand-in for the series-tracking site (written from the app's callers, not from the real site): its HTML pages
 * and the small scripts the app posts to. Each page carries the elements, classes and attributes that the app's
 * jsoup selectors read (utils/Parser, TorampUtils, TorampAuth, ActivityDelaySettings, MyListSerialsFragment,
 * ActivityScheduleSettings), rendered from the Store. A page that needs a login answers a guest with a page
 * holding join.php; the scripts answer a guest with a redirect to join.php and a wrong X-CSRF-TOKEN with 403.
 */
package stubserver;

import stubserver.Server.Req;
import stubserver.Server.Res;
import stubserver.Store.Episode;
import stubserver.Store.Show;
import stubserver.Store.User;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.*;

class SitePages {
    private static final String[] MONTHS = {"января", "февраля", "марта", "апреля", "мая", "июня", "июля",
            "августа", "сентября", "октября", "ноября", "декабря"};
    private static final int CATALOG_PAGE = 5, CHART_PAGE = 10;
    static final List<Integer> SCHEDULE_DAYS = List.of(0, 1, 2, 3, 5, 7, 14, 30);
    private static final Set<String> PRIVATE = Set.of("/series.php", "/action_my-chart.php", "/upcoming-episodes",
            "/upcoming-episodes/settings", "/not-watched/episodes/settings", "/edit-profile/email");

    private final Store store;
    private String base;                         // http://host:port of the current request, for poster addresses

    SitePages(Store store) {
        this.store = store;
    }

    Res handle(Req r) {
        base = "http://" + r.headers.getFirst("Host");
        User u = r.user;
        String p = r.path;
        switch (p) {
            case "/": return Res.html(page(u, "Главная", u == null ? "<p>Следите за сериалами.</p>" : "<p>Добро пожаловать, " + Server.esc(u.login) + "!</p>"));
            case "/join.php": return Res.html(page(u, "Регистрация", "<form action=\"/join.php\" method=\"post\"><input name=\"username\"><input type=\"email\" name=\"email\"><input type=\"password\" name=\"password\"></form>"));
            case "/ru/explore/shows": return catalog(r, "show");
            case "/ru/explore/anime": return catalog(r, "anime");
            case "/ru/search": return search(r);
            case "/schedule.php": return show(r);
            case "/ru/top50/shows": return top50(u);
            case "/info.php": return news(r);
            case "/my-lists.php": return myLists(r);
            case "/script/sign_up_email.php": return Res.text(200, "text/plain; charset=utf-8", store.user(r.p("email")) != null && r.p("email").contains("@") ? "Этот e-mail уже зарегистрирован" : "");
            case "/recover.php": return recover(r);
        }
        if (p.endsWith("/activity") && p.indexOf('/', 1) == p.length() - 9) return activity(u, p.substring(1, p.length() - 9));
        if (p.startsWith("/script/")) {
            if (u == null) return Res.redirect("/join.php");
            if (!Objects.equals(r.headers.getFirst("X-CSRF-TOKEN"), store.csrf.get(r.auth)))
                return Res.text(403, "text/plain; charset=utf-8", "wrong csrf token");
            if (!r.method.equals("POST")) return bad("POST expected");
            return script(r, u, p);
        }
        if (!PRIVATE.contains(p)) return notFound(u);
        if (u == null) return Res.html(page(null, "Вход", "<p>Эта страница доступна после входа. <a href=\"/join.php\">Войдите или зарегистрируйтесь</a></p>"));
        switch (p) {
            case "/series.php": return newSeries(u);
            case "/upcoming-episodes": return upcoming(u);
            case "/action_my-chart.php": return chart(r, u);
            case "/upcoming-episodes/settings": return scheduleSettings(r, u);
            case "/not-watched/episodes/settings": return delays(u);
            default: return Res.html(page(u, "Профиль", "<form><input type=\"email\" name=\"email\" value=\"" + Server.esc(u.email) + "\"></form>"));
        }
    }

    /** The site's layout: the top menu, for a guest with join.php, for a user with their lists and name. */
    String page(User u, String title, String content) {
        String nav = u == null
                ? "<a href=\"/\">Главная</a><a href=\"/ru/explore/shows\">Каталог</a><a class=\"reglog-link\" href=\"/join.php\">Регистрация</a>"
                : "<a href=\"/\">Главная</a><a href=\"/series.php\">Новые серии</a><a href=\"/upcoming-episodes/\">Расписание</a>"
                + "<a href=\"/my-lists.php?id=" + u.id + "\">Мои списки</a><a href=\"/shows/watching/\">" + Server.esc(u.login) + "</a>";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Server.esc(title) + "</title></head><body>"
                + "<div class=\"gnav\">" + nav + "</div><div class=\"article\">" + content + "</div></body></html>";
    }

    private Res notFound(User u) {
        Res r = Res.html(page(u, "Не найдено", "<p>Страница не найдена</p>"));
        r.code = 404;
        return r;
    }

    private static Res bad(String why) {
        return Res.text(400, "text/plain; charset=utf-8", "error: " + why);
    }

    static String human(LocalDate d) {
        return d.getDayOfMonth() + " " + MONTHS[d.getMonthValue() - 1] + " " + d.getYear();
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private String poster(Show s) {
        return base + "/posters/shows/" + s.id + "/width82/" + s.poster();
    }

    private static String href(Show s) {
        return "/schedule.php?id=" + s.id;
    }

    private static String t(String s) {
        return Server.esc(s);
    }

    private String genreNames(Show s) {
        StringJoiner j = new StringJoiner(", ");
        for (String g : s.genres) j.add(store.genres.get(g).toLowerCase());
        return j.toString();
    }

    // ---- catalog and search: ul.list_catalog li, select[name=genre], select[name=status], .page_turner ----

    private Res catalog(Req r, String type) {
        String genre = r.p("genre"), status = r.p("status");
        int yMin = num(r.p("years_min"), 0), yMax = num(r.p("years_max"), 9999);
        List<Show> found = new ArrayList<>();
        for (Show s : store.shows.values()) {
            int year = num(s.years.substring(0, 4), 0);
            if (s.type.equals(type) && (genre.isEmpty() || genre.equals("all") || s.genres.contains(genre))
                    && (status.isEmpty() || status.equals("all") || s.status.equals(status)) && year >= yMin && year <= yMax)
                found.add(s);
        }
        int pages = Math.max(1, (found.size() + CATALOG_PAGE - 1) / CATALOG_PAGE);
        int cur = Math.min(Math.max(num(r.p("cpage"), 1), 1), pages);
        StringBuilder b = new StringBuilder("<form><select name=\"genre\">");
        store.genres.forEach((k, v) -> b.append("<option value=\"").append(k).append("\">").append(t(v)).append("</option>"));
        b.append("</select><select name=\"status\">");
        store.showStatuses.forEach((k, v) -> b.append("<option value=\"").append(k).append("\">").append(t(v)).append("</option>"));
        b.append("</select></form>");
        b.append(catalogList(found.subList((cur - 1) * CATALOG_PAGE, Math.min(found.size(), cur * CATALOG_PAGE))));
        if (!found.isEmpty()) {
            b.append("<div class=\"page_turner\"><ul>");
            for (int i = 1; i <= pages; i++)
                b.append(i == cur ? "<li><span>" + i + "</span></li>" : "<li><a href=\"?cpage=" + i + "\">" + i + "</a></li>");
            b.append("</ul></div>");
        }
        return Res.html(page(r.user, type.equals("anime") ? "Аниме" : "Сериалы", b.toString()));
    }

    private String catalogList(List<Show> shows) {
        StringBuilder b = new StringBuilder("<ul class=\"list_catalog\">");
        for (Show s : shows)
            b.append("<li><a class=\"imgWrapper\" href=\"").append(href(s)).append("\"><img src=\"").append(poster(s)).append("\"></a>")
                    .append("<div class=\"first_line\"><a class=\"title\" href=\"").append(href(s)).append("\">").append(t(s.title))
                    .append("</a> <em>").append(t(s.years)).append("</em></div>")
                    .append("<span class=\"original_title\">").append(t(s.original)).append("</span>")
                    .append("<div class=\"running_time\"><span>").append(s.minutes).append(" мин.</span> × ").append(s.episodes.size()).append("</div>")
                    .append("<div class=\"year_and_satus\"><span>Статус: </span>").append(t(store.showStatuses.get(s.status))).append("</div>")
                    .append("<div class=\"generes\"><span>Жанры:</span> ").append(t(genreNames(s))).append("</div></li>");
        return b.append("</ul>").toString();
    }

    private Res search(Req r) {
        String q = r.p("q").trim().toLowerCase();
        List<Show> found = new ArrayList<>();
        for (Show s : store.shows.values())
            if (!q.isEmpty() && (s.title.toLowerCase().contains(q) || s.original.toLowerCase().contains(q))) found.add(s);
        return Res.html(page(r.user, "Поиск", found.isEmpty() ? "<p>Ничего не нашлось</p>" : catalogList(found)));
    }

    // ---- a show: .pagehead, .series_main_div with details, status buttons, rating, section.series_seasons ----

    private Res show(Req r) {
        Show s = store.shows.get(num(r.p("id"), 0));
        User u = r.user;
        if (s == null) return notFound(u);
        String status = u == null ? "no_status" : u.lists.getOrDefault(s.id, "no_status");
        StringBuilder b = new StringBuilder("<div class=\"pagehead\"><h1>").append(t(s.title)).append("<span> (").append(t(s.years))
                .append(")</span></h1><div class=\"fw_normal\">").append(t(s.original)).append("</div></div>");
        b.append("<div class=\"series_main_div\"><div class=\"series_poster\"><img src=\"").append(poster(s)).append("\"></div>");
        b.append("<div class=\"series_note\">");
        if (u != null && u.notes.containsKey(s.id)) b.append("<span data-element=\"note\">").append(t(u.notes.get(s.id))).append("</span>");
        b.append("</div><section class=\"series_details\"><ul>")
                .append("<li><span>Года:</span><span>").append(t(s.years)).append("</span></li>")
                .append("<li><span>Жанры:</span><span>").append(t(genreNames(s))).append("</span></li>")
                .append("<li><span>Продолжительность:</span><span>").append(s.minutes).append("<i> мин.</i></span></li>")
                .append("<li><span>Статус:</span><span>").append(t(store.showStatuses.get(s.status))).append("</span></li>")
                .append("<li><span>Канал:</span><span>").append(t(s.channel)).append("</span></li></ul></section>");
        b.append("<div class=\"series_summary\"><div class=\"pre_normal_txt\">").append(t(s.description)).append("</div></div>");
        b.append("<div class=\"change_user_status_full\">");
        Map<String, String> statuses = new LinkedHashMap<>(Store.LISTS);
        statuses.put("no_status", "Не смотрю");
        statuses.forEach((k, v) -> b.append("<button data-my-status=\"").append(k).append(k.equals(status) ? "\" class=\"selected\">" : "\">").append(v).append("</button>"));
        b.append("</div>");
        double[] rating = store.rating(s);
        if (rating[1] > 0)
            b.append("<div class=\"rating_view\"><div class=\"ta_center\"><div>Рейтинг</div><div>").append(String.format(Locale.US, "%.1f", rating[0]))
                    .append("</div><div>").append((int) rating[1]).append("<span> ").append(votes((int) rating[1])).append("</span></div></div></div>");
        Integer mine = u == null ? null : u.ratings.get(s.id);
        // a show is rated once it has aired: not by a guest, not before its first episode
        b.append("<div class=\"btnRating").append(u == null || !aired(s) ? " disabled" : "").append("\">");
        for (int i = 1; i <= 10; i++)
            b.append("<button data-star=\"").append(i).append(mine != null && mine == i ? "\" class=\"Active\">" : "\">").append(i).append("</button>");
        b.append("</div>");
        for (int season : s.seasons().descendingSet()) {
            List<Episode> eps = new ArrayList<>();
            for (Episode e : s.episodes) if (e.season == season) eps.add(e);
            b.append("<section class=\"series_seasons\" data-season-number=\"").append(season).append("\"><header><h2>").append(season)
                    .append(" сезон</h2><div class=\"txt\"><span class=\"c_g2\" title=\"Количество серий в сезоне\">").append(eps.size())
                    .append("</span></div></header><table class=\"series_eps_table\"><tbody>");
            for (Episode e : eps) b.append(episodeRow(u, e));
            b.append("</tbody></table></section>");
        }
        return Res.html(page(u, s.title, b.append("</div>").toString()));
    }

    private static boolean aired(Show s) {
        return s.episodes.stream().anyMatch(Episode::released);
    }

    private static String votes(int n) {
        int m = n % 100, d = n % 10;
        return m >= 11 && m <= 14 ? "голосов" : d == 1 ? "голос" : d >= 2 && d <= 4 ? "голоса" : "голосов";
    }

    /** An episode row as Parser.getSeries reads it: number, titles, time, a check button once released. */
    private static String episodeRow(User u, Episode e) {
        long days = ChronoUnit.DAYS.between(LocalDate.now(), e.date);
        return "<tr data-episode-id=\"" + e.id + "\"><td>" + e.number + "</td><td><div>" + t(e.title) + "</div><div>" + t(e.original)
                + "</div></td><td><time datetime=\"" + e.date + "\">" + human(e.date) + "</time></td><td>"
                + (e.released() ? "<button class=\"btn-cb checked-" + (u != null && u.watched.contains(e.id)) + "\"></button>"
                : "<div class=\"wt\">через " + days + " дн.</div>") + "</td></tr>";
    }

    // ---- top 50, news, a user's lists and activity: public pages ----

    private Res top50(User u) {
        List<Show> rated = new ArrayList<>();
        for (Show s : store.shows.values()) if (s.type.equals("show") && store.rating(s)[1] > 0) rated.add(s);
        rated.sort(Comparator.comparingDouble((Show s) -> -store.rating(s)[0]).thenComparingDouble(s -> -store.rating(s)[1]));
        StringBuilder b = new StringBuilder("<ul class=\"list_top50\">");
        for (Show s : rated.subList(0, Math.min(50, rated.size()))) {
            double[] r = store.rating(s);
            b.append("<li><a class=\"title\" href=\"").append(href(s)).append("\">").append(t(s.title)).append("</a><span class=\"orig_title\">")
                    .append(t(s.original)).append("</span><span class=\"year\">").append(s.years, 0, 4).append("</span><span class=\"score\">")
                    .append(String.format(Locale.US, "%.1f", r[0])).append("</span><span class=\"number_of_votes\">").append((int) r[1])
                    .append(" ").append(votes((int) r[1])).append("</span></li>");
        }
        return Res.html(page(u, "Топ 50", b.append("</ul>").toString()));
    }

    private Res news(Req r) {
        TreeSet<String> years = new TreeSet<>(Comparator.reverseOrder());
        for (String[] n : store.news) years.add(n[0].substring(0, 4));
        String year = r.p("date").isEmpty() ? years.first() : r.p("date");
        if (!years.contains(year)) return notFound(r.user);
        StringBuilder b = new StringBuilder("<div class=\"toptabs\">");
        for (String y : years)
            b.append(y.equals(year) ? "<span class=\"selected\">" + y + "</span>" : "<span><a href=\"/info.php?date=" + y + "\">" + y + "</a></span>");
        b.append("</div>");
        TreeMap<String, StringBuilder> days = new TreeMap<>(Comparator.reverseOrder());
        for (String[] n : store.news)
            if (n[0].startsWith(year)) days.computeIfAbsent(n[0], k -> new StringBuilder()).append("<p>").append(n[1]).append("</p>");
        days.forEach((d, items) -> b.append("<div class=\"news_list\"><div class=\"date\">").append(human(LocalDate.parse(d)))
                .append("</div>").append(items).append("</div>"));
        return Res.html(page(r.user, "Новости", b.toString()));
    }

    private Res myLists(Req r) {
        if (r.p("id").isEmpty())
            return r.user != null ? Res.redirect("/my-lists.php?id=" + r.user.id) : Res.html(page(null, "Вход", "<p><a href=\"/join.php\">Войдите или зарегистрируйтесь</a></p>"));
        User owner = store.userById(num(r.p("id"), 0));
        String type = r.p("type").isEmpty() ? "watching" : r.p("type").equals("plan_to") ? "want_to_see" : r.p("type");
        if (owner == null || !Store.LISTS.containsKey(type)) return notFound(r.user);
        List<Show> shows = store.inList(owner, type);
        StringBuilder b = new StringBuilder("<div class=\"my-lists_main\"><h2>").append(Store.LISTS.get(type)).append("</h2><p class=\"body italic\">")
                .append(shows.isEmpty() ? "Вы ещё не добавили сериалы в этот список" : "Сериалов в списке: " + shows.size()).append("</p><table><tbody>");
        for (Show s : shows) {
            Integer score = owner.ratings.get(s.id);
            b.append("<tr><td><img src=\"").append(poster(s)).append("\"></td><td><a href=\"").append(href(s)).append("\">").append(t(s.title))
                    .append("</a></td><td>").append(s.years, 0, 4).append("</td><td>").append(score == null ? "" : score)
                    .append("</td><td>").append(t(store.showStatuses.get(s.status))).append("</td><td><span>")
                    .append(t(owner.notes.getOrDefault(s.id, ""))).append("</span></td></tr>");
        }
        return Res.html(page(r.user, "Мои списки", b.append("</tbody></table></div>").toString()));
    }

    private Res activity(User viewer, String login) {
        User u = store.user(login);
        if (u == null || !u.login.equalsIgnoreCase(login)) return notFound(viewer);
        StringBuilder b = new StringBuilder("<ul class=\"list_activity\">");
        for (Store.Activity a : u.activity) {
            LocalDateTime w = a.when();
            b.append("<li><time datetime=\"").append(w.withNano(0)).append("\">").append(human(w.toLocalDate()))
                    .append(String.format(", %02d:%02d", w.getHour(), w.getMinute())).append("</time><div class=\"action\">")
                    .append(a.html()).append("</div></li>");
        }
        return Res.html(page(viewer, "Активность " + u.login, b.append("</ul>").toString()));
    }

    private Res recover(Req r) {
        if (!r.method.equals("POST") || r.p("email").isEmpty() || !r.params.containsKey("btn_forgot")) return Res.text(400, "text/plain", "");
        User u = store.user(r.p("email"));
        if (u == null || !r.p("email").contains("@"))
            return Res.html(page(r.user, "Восстановление пароля", "<p>Пользователь с таким e-mail не найден</p>"));
        System.out.println("[recover] password reset mail for " + u.login + " <" + u.email + ">");
        return Res.html(page(r.user, "Восстановление пароля", "<p>Инструкция по восстановлению пароля отправлена на " + t(u.email) + "</p>"));
    }

    // ---- the logged-in user's pages ----

    private Res newSeries(User u) {
        StringBuilder b = new StringBuilder();
        List<Show> watching = store.inList(u, "watching");
        for (Show s : watching) {
            List<Episode> eps = store.unwatched(u, s);
            if (eps.isEmpty()) continue;
            b.append("<div class=\"watching_series_item\"><a class=\"imgWrapper\" href=\"").append(href(s)).append("\"><img src=\"")
                    .append(poster(s)).append("\"></a><a class=\"title\" href=\"").append(href(s)).append("\">").append(t(s.title))
                    .append("</a><div class=\"title\">").append(t(s.original)).append("</div><div class=\"c_g2 fs_tiny\" data-unwatched=\"")
                    .append(eps.size()).append("\">Новых серий: ").append(eps.size()).append("</div><div class=\"seasons_container\">");
            for (int season : s.seasons().descendingSet()) {
                StringBuilder rows = new StringBuilder();
                for (Episode e : eps) if (e.season == season) rows.append(episodeRow(u, e));
                if (rows.length() > 0)
                    b.append("<div class=\"seasonhead\" data-season-header=\"").append(season).append("\">").append(season)
                            .append(" сезон</div><table class=\"not_watched_eps_table\"><tbody>").append(rows).append("</tbody></table>");
            }
            b.append("</div></div>");
        }
        if (b.length() == 0) b.append("<p>Новых серий нет</p>");
        b.append("<div class=\"watching_series_sidebar\"><ul>");
        for (Show s : watching)
            b.append("<li><a class=\"c_g2\" href=\"").append(href(s)).append("\">").append(t(s.title)).append("</a></li>");
        return Res.html(page(u, "Новые серии", b.append("</ul></div>").toString()));
    }

    private Res upcoming(User u) {
        StringBuilder b = new StringBuilder("<ul class=\"waiting_for_list\">");
        for (Episode e : store.schedule(u)) {
            Show s = store.shows.get(e.show);
            b.append(e.released() ? "<li data-episode-id=\"" + e.id + "\">" : "<li>")
                    .append("<a class=\"imgWrapper\" href=\"").append(href(s)).append("\"><img src=\"").append(poster(s)).append("\"></a>")
                    .append("<a class=\"title\" href=\"").append(href(s)).append("\">").append(t(s.title)).append("</a><div class=\"title\">")
                    .append(t(s.original)).append("</div><div class=\"ep_info\"><div class=\"ep_se\"><div>").append(e.season)
                    .append(" сезон</div><div>").append(e.number).append(" серия</div></div><div class=\"ep_titles\">")
                    .append(e.title.isEmpty() ? "" : "<div>" + t(e.title) + "</div>").append("<div>").append(t(e.original))
                    .append("</div></div></div><div class=\"ep_date\"><time datetime=\"").append(e.date).append("\">").append(human(e.date)).append("</time>")
                    .append(e.released() ? "" : "<div>через " + ChronoUnit.DAYS.between(LocalDate.now(), e.date) + " дн.</div>").append("</div>")
                    .append(e.released() ? "<button class=\"btn-cb checked-" + u.watched.contains(e.id) + "\"></button>" : "").append("</li>");
        }
        return Res.html(page(u, "Расписание", b.append("</ul>").toString()));
    }

    /** The old chart (action_my-chart.php?num=offset): the same schedule, CHART_PAGE items from num on. */
    private Res chart(Req r, User u) {
        List<Episode> all = store.schedule(u);
        int from = Math.min(Math.max(num(r.p("num"), 0), 0), all.size());
        StringBuilder b = new StringBuilder();
        for (Episode e : all.subList(from, Math.min(all.size(), from + CHART_PAGE))) {
            Show s = store.shows.get(e.show);
            b.append("<table class=\"basic-my-chart\"><tr><td><a href=\"").append(href(s)).append("\"><img src=\"").append(poster(s))
                    .append("\"></a></td><td><a href=\"").append(href(s)).append("\">").append(t(s.title)).append("</a><span>")
                    .append(t(s.original)).append("</span></td><td>")
                    .append(e.released() ? "<img id=\"e" + e.id + "\" src=\"/images/" + (u.watched.contains(e.id) ? "eye-black" : "eye-grey") + ".png\">" : "")
                    .append("</td></tr><tr><td><em>").append(e.season).append(" сезон<br>").append(e.number).append(" серия</em></td><td><em>")
                    .append(t(e.title)).append("<br>").append(t(e.original)).append("</em></td><td>").append(human(e.date))
                    .append(e.released() ? "" : "<span>через " + ChronoUnit.DAYS.between(LocalDate.now(), e.date) + " дн.</span>")
                    .append("</td></tr></table>");
        }
        return Res.html(page(u, "Мой график", b.toString()));
    }

    private Res scheduleSettings(Req r, User u) {
        if (r.method.equals("POST")) {
            int days = num(r.p("offset"), -1);
            String strict = r.p("strict-mode");
            if (!SCHEDULE_DAYS.contains(days) || !(strict.isEmpty() || strict.equals("on"))) return bad("offset must be one of " + SCHEDULE_DAYS);
            u.scheduleDays = days;
            u.strictMode = strict.equals("on");
        }
        StringBuilder b = new StringBuilder("<form method=\"post\" action=\"/upcoming-episodes/settings/\"><select name=\"offset\">");
        for (int d : SCHEDULE_DAYS)
            b.append("<option value=\"").append(d).append(d == u.scheduleDays ? "\" selected>" : "\">").append(d).append(" дн.</option>");
        b.append("</select><input type=\"checkbox\" name=\"strict-mode\"").append(u.strictMode ? " checked" : "").append("></form>");
        return Res.html(page(u, "Настройки расписания", b.toString()));
    }

    private Res delays(User u) {
        StringBuilder b = new StringBuilder("<table class=\"base_table\"><tbody>");
        for (Show s : store.inList(u, "watching")) {
            int d = u.delays.getOrDefault(s.id, 0);
            b.append("<tr><td><a href=\"").append(href(s)).append("\">").append(t(s.title)).append("</a></td><td data-value=\"").append(d)
                    .append("\"><div class=\"select\">").append(d).append(" дн.</div></td></tr>");
        }
        return Res.html(page(u, "Задержки", b.append("</tbody></table>").toString()));
    }

    // ---- the scripts the app posts to (logged in, with the X-CSRF-TOKEN of the session) ----

    private Res script(Req r, User u, String p) {
        switch (p) {
            case "/script/user/show/rating.php": {
                Show s = store.shows.get(num(r.p("id"), 0));
                int score = num(r.p("rating"), -1);
                if (s == null || score < 0 || score > 10 || !aired(s)) return bad("id or rating of an aired show");
                store.rate(u, s, score);
                return Res.text(200, "text/plain", String.format(Locale.US, "%.1f", store.rating(s)[0]));
            }
            case "/script/user/show/watched_episode.php": {
                Episode e = store.episodes.get(num(r.p("id"), 0));
                String action = r.p("action");
                if (e == null || !(action.equals("1") || action.equals("0")) || !e.released()) return bad("id or action");
                store.setWatched(u, e, action.equals("1"));
                return Res.text(200, "text/plain", "ok");
            }
            case "/script/db/show/episode_season_watched.php": {
                Show s = store.shows.get(num(r.p("show_id"), 0));
                String season = r.p("season"), active = r.p("active");
                if (s == null || !(active.equals("1") || active.equals("0"))
                        || !(season.equals("all") || s.seasons().contains(num(season, -1)))) return bad("show_id, active or season");
                store.setSeasonWatched(u, s, season.equals("all") ? null : num(season, 0), active.equals("1"));
                return Res.text(200, "text/plain", "ok");
            }
            case "/script/user/show/set_delay.php": {
                Map<Integer, Integer> delays = new HashMap<>();
                for (String item : r.p("shows").split(",")) {
                    String[] f = item.split("\\|");
                    int id = num(f[0], 0), days = f.length == 2 ? num(f[1], -1) : -1;
                    if (!store.shows.containsKey(id) || days < 0 || days > 7) return bad("shows=id|days,... with days 0-7");
                    delays.put(id, days);
                }
                u.delays.putAll(delays);
                return Res.text(200, "text/plain", "ok");
            }
            case "/script/user/show/user_note.php": {
                Show s = store.shows.get(num(r.p("id"), 0));
                if (s == null || !r.params.containsKey("text")) return bad("id or text");
                store.setNote(u, s, r.p("text").trim());
                return Res.text(200, "text/plain", "ok");
            }
        }
        return notFound(u);
    }
}
