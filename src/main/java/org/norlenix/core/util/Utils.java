/*
 * Static helpers used across the program, grouped by subject: UTC timestamp text, background work,
 * the data folder and system facts, readable numbers, path and file handling, string and HTML
 * clean-up, and plain HTTP GET and POST calls. Most file and web helpers log a failure and return
 * "" or nothing instead of throwing. The shared state is small: the data folder path and the build
 * properties, both filled on first use and then kept, a random source, and one background thread
 * for queued tasks. FPortable reflects the environment only after getHomeFolder has run, since
 * that method sets it.
 */
package org.norlenix.core.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/*
   Static helpers shared by the whole program: time, sizes, paths, files, threads,
   strings, HTML and web requests.
 */

public class Utils
{
    public static Boolean FPortable = false;     // data folder given by NORLENIX_HOME

    private static final String UTC_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Matches a listed scheme and host at the start of a URL; the lookahead requires the host to
     * end there, so a longer host name sharing the prefix is left alone.
     */
    private static final Pattern WEB_HOSTS = Pattern.compile("^https?://((chatwall|messages|mediahost|helpdesk|welcome)\\.example|(www|graph)\\.facebook\\.com|www\\.gravatar\\.com)(?=[/?#]|$)");
    /**
     * The lookbehind skips a URL preceded by '=', a quote, '>', '/' or a word character, so URLs
     * already inside href attributes or link text are not wrapped a second time.
     */
    private static final Pattern URLS = Pattern.compile("(?<![=\"'>/\\w])((https?://|www\\.)[^\\s<>\"']+)");
    private static final SecureRandom random = new SecureRandom();
    /**
     * One daemon thread runs queued tasks in submission order and doesn't keep the JVM alive at
     * exit.
     */
    private static final ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Utils-queue");
        t.setDaemon(true);
        return t;
    });
    /**
     * Filled by getRbTok and getHomeFolder on their first call and then kept.
     */
    private static Properties build = null;
    private static String home = null;

    //------------------------------------------------------------ time

    public static Timestamp now()
    {
        return new Timestamp(System.currentTimeMillis());
    }

    public static long MillisElapsed(Timestamp from, Timestamp to)
    {
        // Negative when to is before from.
        return to.getTime() - from.getTime();
    }

    public static long MillisElapsed(Timestamp from)
    {
        return MillisElapsed(from, now());
    }

    public static int SecondsElapsed(Timestamp from, Timestamp to)
    {
        // Whole seconds, truncated; a span longer than Integer.MAX_VALUE seconds is capped there
        // instead of wrapping.
        return (int) Math.min(MillisElapsed(from, to) / 1000, Integer.MAX_VALUE);
    }

    public static int SecondsElapsed(Timestamp from)
    {
        return SecondsElapsed(from, now());
    }

    public static long HoursElapsed(Timestamp from)
    {
        // Whole hours, truncated, e.g. 7,199,000 ms counts as 1 hour.
        return MillisElapsed(from) / 3600000;
    }

    private static SimpleDateFormat utcFormat(String format)
    {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; fixing it to
        // UTC makes encoding and parsing independent of the machine's time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    // UTC "yyyy-MM-dd HH:mm:ss", with ".SSS" only when there are milliseconds
    public static String encodeTimestamp(Timestamp t)
    {
        // A time with 250 ms gets a ".250" suffix, and a whole second gets none.
        return utcFormat(UTC_FORMAT + (t.getTime() % 1000 != 0 ? ".SSS" : "")).format(t);
    }

    public static String encodeTimestampAfter(Timestamp t, int secs)
    {
        // The 1000L widens the product to long, so a large secs value doesn't overflow int.
        return encodeTimestamp(new Timestamp(t.getTime() + secs * 1000L));
    }

    // inverse of encodeTimestamp; the epoch when empty or unreadable
    public static Timestamp parseUTCTimestamp(String str)
    {
        // Timestamp(0) stands for missing, so callers get the epoch rather than null.
        if (str == null || str.trim().isEmpty())
            return new Timestamp(0);
        str = str.trim();
        try
        {
            // A '.' after the first character means milliseconds are present, matching the suffix
            // encodeTimestamp adds.
            return new Timestamp(utcFormat(UTC_FORMAT + (str.indexOf('.') > 0 ? ".SSS" : "")).parse(str).getTime());
        }
        catch (Exception ex)
        {
            Log.warn("Utils::parseUTCTimestamp  invalid timestamp: %s", str);
            return new Timestamp(0);
        }
    }

    public static String getChatHour()
    {
        // Uses the local time zone, unlike the UTC helpers above.
        return new SimpleDateFormat("HH:mm").format(now());
    }

    public static String readableDistanceOfTime(Timestamp t)
    {
        return readableDistanceOfTime(SecondsElapsed(t));
    }

    public static String readableDistanceOfTime(long secs)
    {
        // Each unit is truncated and the smallest fitting unit wins; months count as 30 days and
        // years as 365, e.g. 45 days gives "1 month", 90 days "3 months", 400 days "1 year".
        long mins = secs / 60, hours = mins / 60, days = hours / 24;
        if (secs < 60) return "less than a minute";
        if (mins < 60) return mins + (mins == 1 ? " minute" : " minutes");
        if (hours < 24) return hours + (hours == 1 ? " hour" : " hours");
        if (days < 30) return days + (days == 1 ? " day" : " days");
        if (days < 365) return (days / 30) + (days < 60 ? " month" : " months");
        return (days / 365) + (days < 730 ? " year" : " years");
    }

    public static String FileDate(String file)
    {
        // A missing file has lastModified 0, which gives the epoch in Timestamp.toString form.
        return new Timestamp(new File(file).lastModified()).toString();
    }

    //------------------------------------------------------------ threads

    public static void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex)
        {
            // Restores the interrupt flag so code further up can still see it; the sleep simply
            // ends early.
            Thread.currentThread().interrupt();
        }
    }

    // runs the task once after ms; the returned Timer may be cancelled before
    public static Timer RunLater(int ms, TimerTask task)
    {
        // A daemon timer thread; cancelling it in finally ends that thread after the single run,
        // even when the task throws.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    // The given TimerTask is only invoked through run() inside the wrapper, so its
                    // own cancel() does not stop this timer.
                    task.run();
                }
                finally
                {
                    timer.cancel();
                }
            }
        }, ms);
        return timer;
    }

    public static void RunInThread(Runnable r)
    {
        // A new daemon thread per call, so tasks run concurrently and don't block JVM exit.
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    // one after another, in a single background thread
    public static void RunInQueuedThread(Runnable r)
    {
        // A task that blocks holds back every task queued after it.
        queue.execute(r);
    }

    //------------------------------------------------------------ system

    public static String getHomeFolder()
    {
        // Computed once, so later changes to the environment or to user.home are not seen.
        if (home == null)
        {
            String env = System.getenv("NORLENIX_HOME");
            FPortable = env != null && !env.isEmpty();
            File dir = FPortable ? new File(env).getAbsoluteFile() : new File(System.getProperty("user.home"), ".norlenix");
            // The result of mkdirs is ignored, so a folder that can't be created still yields its
            // path.
            dir.mkdirs();
            // Backslashes become '/' and a trailing '/' is ensured, so callers can append a file
            // name directly, as Log does.
            home = dir.getPath().replace('\\', '/');
            if (!home.endsWith("/")) home += "/";
        }
        return home;
    }

    public static String getRbTok(String key)
    {
        if (build == null)
        {
            Properties p = new Properties();
            // A relative resource name, looked up in the package of Utils.
            try (InputStream in = Utils.class.getResourceAsStream("build.properties"))
            {
                // Without the resource, the properties stay empty and every key gives "".
                if (in != null) p.load(in);
            }
            catch (IOException ex)
            {
                Log.error(ex);
            }
            build = p;
        }
        return build.getProperty(key, "");
    }

    public static String locale()
    {
        return Locale.getDefault().getLanguage();
    }

    public static long getUsedMemory()
    {
        Runtime rt = Runtime.getRuntime();
        return rt.totalMemory() - rt.freeMemory();
    }

    public static long getJVMMemory()
    {
        return Runtime.getRuntime().maxMemory();
    }

    public static long getTotalRam()
    {
        // Cast to the platform's com.sun.management extension, which reports the machine's total
        // physical memory.
        return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
    }

    // false when less than a tenth of the heap is left
    public static boolean checkFreeMemory()
    {
        // Free heap is measured against the maximum heap, e.g. with a 1000 MB maximum and 950 MB
        // used, 50 MB is left, under the 100 MB tenth, so the result is false.
        return getJVMMemory() - getUsedMemory() > getJVMMemory() / 10;
    }

    // first site-local IPv4 address of this machine
    public static String getLocalIP()
    {
        try
        {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses()))
                {
                    if (addr instanceof Inet4Address && addr.isSiteLocalAddress())
                        return addr.getHostAddress();
                }
            }
            // With no site-local IPv4 address, falls back to the local host's address, which may
            // be a loopback or IPv6 address.
            return InetAddress.getLocalHost().getHostAddress();
        }
        catch (Exception ex)
        {
            Log.error("Utils::getLocalIP  %s", ex.getMessage());
            return "";
        }
    }

    // IPs and host names for the logs: the last two parts hidden or the first ones
    public static String maskIP(String ip)
    {
        if (ip == null) return "";
        String[] parts = ip.split("\\.");
        if (ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"))
            return parts[0] + "." + parts[1] + ".*.*";
        // A name with three or more labels keeps its last two, e.g. "mail.example.org" becomes
        // "*.example.org"; shorter names and dotless text such as IPv6 come back unchanged.
        if (parts.length > 2)
            return "*." + parts[parts.length - 2] + "." + parts[parts.length - 1];
        return ip;
    }

    public static String GenerateMagic()
    {
        // 20 random bytes written as 40 lowercase hex characters.
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    //------------------------------------------------------------ numbers

    public static String readableFileSize(long size)
    {
        // Zero and negative sizes show as "0 B", which also keeps log10 away from non-positive
        // input.
        if (size <= 0) return "0 B";
        String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
        // The unit index comes from the base-1024 logarithm, e.g. 1536 gives 1.058, truncated to
        // 1, so the result is "1.5 KB"; a trailing ".0" is dropped, so 2048 gives "2 KB".
        int g = (int) (Math.log10(size) / Math.log10(1024));
        return String.format("%.1f %s", size / Math.pow(1024, g), units[g]).replace(".0 ", " ");
    }

    public static String readableNumber(long n)
    {
        // Grouped according to the default locale, e.g. 1234567 as "1,234,567" in English.
        return NumberFormat.getIntegerInstance().format(n);
    }

    public static String readableSpeed(double kBps)
    {
        // The input is in KB/s; from 1024 up it switches to MB/s with two decimals, e.g. 1536
        // gives "1.50 MB/s".
        if (kBps >= 1024) return String.format("%.2f MB/s", kBps / 1024);
        return String.format("%.1f KB/s", kBps);
    }

    public static String BoolToStr(Boolean b)
    {
        // null counts as false.
        return Boolean.TRUE.equals(b) ? "1" : "0";
    }

    //------------------------------------------------------------ paths and files

    public static boolean FileExists(String file)
    {
        // A null name gives false instead of throwing.
        return file != null && new File(file).exists();
    }

    // creates the folders; true if it is a writable folder
    public static boolean ForceDirectories(String dir)
    {
        File f = new File(dir);
        // The result of mkdirs is ignored because it is false for a folder that already exists;
        // the checks below decide.
        f.mkdirs();
        return f.isDirectory() && f.canWrite();
    }

    public static String getFilename(String path)
    {
        if (path == null) return "";
        // Backslashes become '/' and one trailing '/' is dropped, e.g. a\b\ gives "b", while a
        // lone "/" gives "".
        String p = path.replace('\\', '/');
        if (p.endsWith("/") && p.length() > 1) p = p.substring(0, p.length() - 1);
        return p.substring(p.lastIndexOf('/') + 1);
    }

    // folder part, with its trailing separator
    public static String getFilepath(String path)
    {
        // Either separator counts, e.g. "dir/x.txt" gives "dir/"; with none, p is -1 and the
        // result is "".
        int p = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(0, p + 1);
    }

    // name of the folder holding the file
    public static String getLastFolder(String path)
    {
        // For "docs/img/x.png", getFilepath gives "docs/img/", and getFilename drops its trailing
        // '/' to give "img".
        String dir = getFilepath(path);
        return getFilename(dir);
    }

    public static String getFilenameOnly(String path)
    {
        String name = getFilename(path);
        int p = name.lastIndexOf('.');
        // p > 0 keeps a name that starts with a dot, such as ".profile", whole.
        return p > 0 ? name.substring(0, p) : name;
    }

    public static String getFilenameOnly(File file)
    {
        return getFilenameOnly(file.getName());
    }

    public static String getFileExt(String path)
    {
        String name = getFilename(path);
        int p = name.lastIndexOf('.');
        // ".profile" has no extension here, and "a.tar.gz" gives "gz".
        return p > 0 ? name.substring(p + 1) : "";
    }

    // folder path with one trailing separator
    public static String NormalizePath(String path)
    {
        // Resolves "." and ".." segments using the platform separator; the separator is appended
        // because normalize leaves none at the end.
        String result = Paths.get(path).normalize().toString();
        return result.endsWith(File.separator) ? result : result + File.separator;
    }

    // forward slashes, no trailing one; the case is kept
    public static String pathStd(String path)
    {
        // e.g. a\b\ becomes "a/b"; a path of only '/' stays "/" because the loop stops at length
        // 1.
        String result = path.replace('\\', '/');
        while (result.length() > 1 && result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    public static boolean isValidFilename(String name)
    {
        // Rejects blank names, "." and "..", both slashes, ':', the characters * ? " < > |, and
        // control characters.
        return !name.trim().isEmpty() && !name.equals(".") && !name.equals("..")
               && !name.matches(".*[\\\\/:*?\"<>|\\p{Cntrl}].*");
    }

    public static String ReadFileToString(String file)
    {
        try
        {
            // Reads the whole file as UTF-8; any failure is logged and gives "", the same as an
            // empty file.
            return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        }
        catch (Exception ex)
        {
            Log.error("Utils::ReadFileToString  %s: %s", file, ex.getMessage());
            return "";
        }
    }

    public static String ReadResourceToString(String resource)
    {
        // A missing resource gives a null stream, and the read then throws inside the try, which
        // also ends in "".
        try (InputStream in = Utils.class.getResourceAsStream(resource))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (Exception ex)
        {
            Log.error("Utils::ReadResourceToString  %s: %s", resource, ex.getMessage());
            return "";
        }
    }

    public static void WriteStringToFile(String text, String file)
    {
        try
        {
            // Creates the file or truncates an existing one; the parent folders must already
            // exist.
            Files.write(Paths.get(file), text.getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception ex)
        {
            Log.error("Utils::WriteStringToFile  %s: %s", file, ex.getMessage());
        }
    }

    public static void CopyFileAs(String src, String dest)
    {
        try
        {
            Files.copy(Paths.get(src), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (Exception ex)
        {
            Log.error("Utils::CopyFileAs  %s -> %s: %s", src, dest, ex.getMessage());
        }
    }

    // copies the file into the folder destDir
    public static void CopyFile(String src, String destDir)
    {
        // The folder is created first so the copy has somewhere to go; a file of the same name
        // there is replaced.
        ForceDirectories(destDir);
        CopyFileAs(src, new File(destDir, getFilename(src)).getPath());
    }

    // copies the contents of folder src into folder dest
    public static void CopyFolder(String src, String dest)
    {
        Path from = Paths.get(src), to = Paths.get(dest);
        // Files.walk gives src first and each folder before its contents, so every target folder
        // exists before files are copied into it; the first failure stops the copy and keeps what
        // was already copied.
        try (Stream<Path> files = Files.walk(from))
        {
            for (Path p : (Iterable<Path>) files::iterator)
            {
                // Relativizing the root gives an empty path, which resolves to dest itself.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (Exception ex)
        {
            Log.error("Utils::CopyFolder  %s -> %s: %s", src, dest, ex.getMessage());
        }
    }

    // the last lines of a log file, as HTML
    public static String getLogTail(String file, int lines)
    {
        try
        {
            // ISO-8859-1 maps every byte to a character, so a log with invalid UTF-8 still reads
            // without a decoding error.
            List<String> all = Files.readAllLines(Paths.get(file), StandardCharsets.ISO_8859_1);
            StringBuilder sb = new StringBuilder();
            // Asking for more lines than the file has gives the whole file; each line is
            // HTML-escaped and ended by <br>.
            for (String line : all.subList(Math.max(0, all.size() - lines), all.size()))
                sb.append(org.jsoup.nodes.Entities.escape(line)).append("<br>");
            return sb.toString();
        }
        catch (Exception ex)
        {
            return "<h3>Log not available: " + org.jsoup.nodes.Entities.escape(String.valueOf(ex.getMessage())) + "</h3>";
        }
    }

    //------------------------------------------------------------ strings

    public static String trim(String s, String chars)
    {
        // Strips leading and trailing characters that appear in chars, e.g. trim("--a-b--", "-")
        // gives "a-b".
        int b = 0, e = s.length();
        while (b < e && chars.indexOf(s.charAt(b)) >= 0) b++;
        while (e > b && chars.indexOf(s.charAt(e - 1)) >= 0) e--;
        return s.substring(b, e);
    }

    public static int countTimes(String needle, String text)
    {
        int n = 0;
        // Matches don't overlap because the search resumes after each match, e.g. "aa" in "aaaa"
        // counts 2; an empty needle counts 0.
        for (int p = text.indexOf(needle); p >= 0 && !needle.isEmpty(); p = text.indexOf(needle, p + needle.length()))
            n++;
        return n;
    }

    public static String toProperCase(String s)
    {
        StringBuilder sb = new StringBuilder();
        boolean start = true;
        for (char c : s.toCharArray())
        {
            sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
            // Only whitespace starts a new word, so "hELLO wORLD" gives "Hello World" but
            // "jean-luc" gives "Jean-luc".
            start = Character.isWhitespace(c);
        }
        return sb.toString();
    }

    // characters above ASCII as \\uXXXX; control characters are kept (protocol separators)
    public static String escapeString(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray())
        {
            // 0x7e is '~', so DEL and every non-ASCII character are escaped, e.g. 'é' becomes a
            // backslash, 'u' and 00e9; a character outside the BMP becomes two escaped surrogates.
            if (c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    // undoes Java string escapes (\\uXXXX, \\n, \\t, ...)
    public static String unEscapeJava(String s)
    {
        // With no backslash there is nothing to undo, so the same string, or null, is returned.
        if (s == null || s.indexOf('\\') < 0) return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // A lone backslash at the end is kept as it is.
            if (c != '\\' || i + 1 >= s.length())
            {
                sb.append(c);
                continue;
            }
            char n = s.charAt(i + 1);
            // A backslash-u escape needs four hex digits after it; i += 5 plus the loop's i++
            // skips all six characters.
            if (n == 'u' && i + 5 < s.length() && s.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}"))
            {
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
                continue;
            }
            // Each supported letter maps by position to the character at the same index in the
            // string below; any other character after a backslash keeps the backslash, and that
            // character is copied on the next pass.
            int k = "ntrbf\"'\\".indexOf(n);
            if (k < 0)
            {
                sb.append(c);
                continue;
            }
            sb.append("\n\t\r\b\f\"'\\".charAt(k));
            i++;
        }
        return sb.toString();
    }

    public static String getLastWord(String s)
    {
        // Splits on whitespace and non-breaking spaces; text with no words gives "".
        String[] words = s.trim().split("[\\s\u00a0]+");
        return words[words.length - 1];
    }

    // the last word as it is written in the editor's HTML
    public static String getLastWord2Replace(String s)
    {
        return org.jsoup.nodes.Entities.escape(getLastWord(s));
    }

    // a nick as a CSS class / element id
    public static String getValidID(String s)
    {
        // Each character other than an ASCII letter, digit, '_' or '-' becomes '_', and an id
        // starting with a digit or '-' gets a '_' prefix, e.g. "9.lives" gives "_9_lives".
        String id = s.replaceAll("[^A-Za-z0-9_-]", "_");
        return id.matches("^[A-Za-z_].*") ? id : "_" + id;
    }

    // "owner:room" (private rooms) -> "room"
    public static String getChannelName(String room)
    {
        int p = room.indexOf(':');
        // Only the first ':' splits, so "a:b:c" gives "b:c".
        return p >= 0 ? room.substring(p + 1) : room;
    }

    public static boolean isEmail(String s)
    {
        return s.matches("^[\\w.%+'-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");
    }

    public static boolean isValidNickName(String s)
    {
        // 2 to 50 characters: letters or digits of any script, plus _ - . [ ] { } ^ |.
        return s.matches("^[\\p{L}\\p{N}_\\-\\.\\[\\]{}^|]{2,50}$");
    }

    public static boolean isValidRoomName(String s)
    {
        // ':' is rejected, so a room name can't be confused with the owner:room form that
        // getChannelName splits.
        return !s.trim().isEmpty() && s.length() <= 50 && !s.matches(".*[#:,\\\\/\\p{Cntrl}].*");
    }

    public static String getDomain(String url)
    {
        try
        {
            String host = new URI(url.contains("://") ? url : "http://" + url).getHost();
            return host == null ? "" : host;
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    //------------------------------------------------------------ HTML

    // text of the HTML, line breaks kept
    public static String stripHTML(String html)
    {
        if (html == null) return "";
        // Breaks become newlines before the other tags are stripped, or they would vanish with
        // them; entities are decoded only afterwards, so an escaped "&lt;b&gt;" stays as text.
        String text = html.replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n").replaceAll("<[^>]*>", "");
        return Parser.unescapeEntities(text, false).replace('\u00a0', ' ');
    }

    public static boolean isEmptyHTML(String html)
    {
        // An image counts as content even when there is no text.
        return stripHTML(html).trim().isEmpty() && !html.toLowerCase().contains("<img");
    }

    public static String unescapeXML(String s)
    {
        return Parser.unescapeEntities(s, false);
    }

    // removes scripts, frames, style and svg markup, event handlers and script or data links, keeps the rest
    public static String toSafeHtml(String html)
    {
        Document doc = Jsoup.parseBodyFragment(html);
        // No pretty-printing, so the markup's own whitespace is kept.
        doc.outputSettings().prettyPrint(false);
        doc.select("script, iframe, frame, object, embed, applet, form, meta, link, base, style, svg").remove();
        for (Element el : doc.getAllElements())
        {
            for (org.jsoup.nodes.Attribute a : el.attributes().asList())
            {
                String key = a.getKey().toLowerCase();
                // Whitespace and control characters are removed and the case lowered before the
                // checks, so "Java Script:" spread over lines still matches "javascript:".
                String value = a.getValue().replaceAll("[\\s\\p{Cntrl}]", "").toLowerCase();
                // data: links are removed, except data:image values on an img element.
                boolean dataLink = (key.equals("href") || key.equals("src")) && value.startsWith("data:") && !(el.normalName().equals("img") && value.startsWith("data:image/"));
                if (key.startsWith("on") || value.startsWith("javascript:") || value.startsWith("vbscript:") || dataLink)
                    el.removeAttr(a.getKey());
            }
        }
        // Returns only the body's inner HTML, without html, head or body wrappers.
        return doc.body().html();
    }

    // bare URLs of the text become links (target attribute when given)
    public static String replaceURLs(String text, String target)
    {
        Matcher m = URLS.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find())
        {
            String url = m.group(1);
            String href = url.startsWith("www.") ? "http://" + url : url;
            // quoteReplacement keeps '$' and '\' in a URL from being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"" + href + "\""
                    + (target.isEmpty() ? "" : " target=\"" + target + "\"") + ">" + url + "</a>"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    //------------------------------------------------------------ web

    // scheme and host of the program's web hosts swapped for NORLENIX_WEB when set
    public static String webURL(String url)
    {
        String web = System.getenv("NORLENIX_WEB");
        if (web == null || web.isEmpty()) return url;
        return WEB_HOSTS.matcher(url).replaceFirst(Matcher.quoteReplacement(web.replaceAll("/+$", "")));
    }

    // GET of url with each arg appended as a path segment; "" on failure
    public static String webRequest(String url, String... args)
    {
        StringBuilder sb = new StringBuilder(url);
        // URLEncoder uses form encoding, which turns a space into '+', a literal plus in a path;
        // swapping in %20 keeps it a space, e.g. "a b" gives "a%20b".
        for (String arg : args) sb.append('/').append(URLEncoder.encode(arg, StandardCharsets.UTF_8).replace("+", "%20"));
        return httpRequest(sb.toString(), null);
    }

    // POST of the key, value pairs as a form; "" on failure
    public static String webPostRequest(String url, String... keyValues)
    {
        StringBuilder sb = new StringBuilder();
        // Pairs are read two at a time, so a last key without a value is left out.
        for (int i = 0; i + 1 < keyValues.length; i += 2)
        {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(keyValues[i], StandardCharsets.UTF_8)).append('=')
              .append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
        }
        return httpRequest(url, sb.toString());
    }

    private static String httpRequest(String url, String form)
    {
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 10 s to connect and 20 s per read, which bounds how long a stalled server holds the
            // caller.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            // A null form means GET, the default method; otherwise the form is sent as the POST
            // body.
            if (form != null)
            {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream())
                {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Only a 2xx answer has its body read; any other answer or failure gives "", which
            // looks the same as an empty body.
            if (code / 100 != 2)
            {
                Log.debug("Utils::webRequest  %s answered %d", url, code);
                return "";
            }
            try (InputStream in = conn.getInputStream())
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                // The body is decoded as UTF-8 whatever charset the server names, then trimmed.
                return bytes.toString(StandardCharsets.UTF_8).trim();
            }
        }
        catch (Exception ex)
        {
            Log.debug("Utils::webRequest  %s failed: %s", url, ex.getMessage());
            return "";
        }
        finally
        {
            // Disconnects on every path, after success, error answers and exceptions alike.
            if (conn != null) conn.disconnect();
        }
    }
}
