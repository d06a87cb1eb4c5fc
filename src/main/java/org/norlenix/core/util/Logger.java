/*
 * Wraps a Logback logger, named by the log file path, and attaches a file appender named FT to it
 * so messages are written to that file as one line each: date and time, the level in brackets,
 * then the text. Each level method first checks whether its level is enabled, then formats
 * printf-style arguments with java.util.Formatter and passes the text on. The path is a static
 * field shared by every instance, so the second constructor and SetFilename change it for all of
 * them, and Logstack writes stack traces to whatever path it holds at that moment.
 */
package org.norlenix.core.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.FileAppender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Formatter;

import org.slf4j.LoggerFactory;

public class Logger {
    private ch.qos.logback.classic.Logger logger;
    /**
     * Relative to the working directory; it is also the Logback logger name, so instances built
     * with the same path get the same underlying logger.
     */
    private static String filename = "log/Norlenix.log";

    public Logger(){
        logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(filename);
        setupLogger();
    }

    public Logger(String fname){
        filename = fname;
        logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(filename);
        setupLogger();
    }

    /**
     * The encoder and the appender are both started before the appender is attached, because an
     * appender that has not been started does not write.
     */
    private void setupLogger(){
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        FileAppender fileAppender = new FileAppender();
        fileAppender.setContext(context);
        fileAppender.setName("FT");
        fileAppender.setFile(filename);

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%date{dd-MM-yy|HH:mm:ss}[%level] - %msg%n");
        encoder.start();

        fileAppender.setEncoder(encoder);
        fileAppender.start();
        logger.addAppender(fileAppender);
    }

    /**
     * Detaching and stopping the old FT appender closes its file before a new appender opens on
     * the new path; the logger keeps its original name.
     */
    public void SetFilename(String name){
        filename = name;
        ch.qos.logback.core.Appender oldAppender = logger.getAppender("FT");
        logger.detachAppender("FT");
        if (oldAppender != null)
            oldAppender.stop();
        setupLogger();
    }

    /**
     * OFF makes every is...Enabled check below false, so nothing is formatted or written.
     */
    public void disable() {
        logger.setLevel(Level.OFF);
    }

    public void enable() {
        logger.setLevel(Level.ALL);
    }

    /**
     * INFO keeps info, warn and error and drops debug.
     */
    public void nodebug(){
        logger.setLevel(Level.INFO);
    }

    public void debug(String msg){
        if (!logger.isDebugEnabled()) {
            return ;
        }
        if (msg == null)
            return ;
        logger.debug(msg);
    }

    public void debug(String format, Object ... args){
        if (!logger.isDebugEnabled()) {
            return;
        }
        // printf rules apply, so debug("%d rooms", 3) gives "3 rooms"; a format that does not
        // match its arguments throws here.
        String msg = new Formatter().format(format, args).toString();
        logger.debug(msg);
    }

    public void error(String format, Object ... args){
        if (!logger.isErrorEnabled()) {
            return;
        }
        String msg = new Formatter().format(format, args).toString();
        logger.error(msg);
    }

    public void error(String msg){
        if (!logger.isErrorEnabled()) {
            return;
        }    
        logger.error(msg);
    }

    public void error(Exception ex){
        if (!logger.isErrorEnabled()) {
            return;
        }
        logger.error(ex.getMessage());
        Logstack(ex);
    }

    public void error(Exception ex, String format, Object ...args){
        if (!logger.isErrorEnabled()) {
            return;
        }
        // A message boom with ("room %s", "x") gives boom, a newline, then " -->room x".
        String msg = ex.getMessage() + "\n -->" + new Formatter().format(format, args).toString();
        logger.error(msg);
        Logstack(ex);
    }

    /**
     * Opens the log file itself in append mode, beside the appender's stream, then also prints the
     * trace to standard error; if the file cannot be opened, java.util.logging reports that and
     * the standard error copy is still printed.
     */
    public void Logstack(Exception ex){
        try {
                FileOutputStream fos = new FileOutputStream(new File(filename), true);
                PrintStream ps = new PrintStream(fos);
                ex.printStackTrace(ps);
                ps.close();
        } catch (FileNotFoundException ex1) {
            java.util.logging.Logger.getLogger(Logger.class.getName()).log(java.util.logging.Level.SEVERE, null, ex1);
        }
        ex.printStackTrace();

    }


    public void info(String msg){
        if (!logger.isInfoEnabled()) {
            return;
        }    
        logger.info(msg);
    }

    public void info(String format, Object ... args){
        if (!logger.isInfoEnabled()) {
            return;
        }     
        String msg = new Formatter().format(format, args).toString();
        logger.info(msg);
    }

    public void warn(String msg){
        if (!logger.isWarnEnabled()) {
            return ;
        }    
        logger.warn(msg);
    }

    public void warn(String format, Object ... args){
        if (!logger.isWarnEnabled()) {
            return;
        }
        String msg = new Formatter().format(format, args).toString();
        logger.warn(msg);
    }

}
