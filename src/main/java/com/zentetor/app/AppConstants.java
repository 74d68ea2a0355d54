package com.zentetor.app;

public class AppConstants {

    /**
     * The date-time format the resource and approval screens send and show.
     */
    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The main menus. Hallain, GQms and MidasHelp open external systems.
     */
    public enum MenuId {
        News, Work, Mail, Approval, Board, Organ, Resource, Time, Setting, Hallain, GQms, MidasHelp
    }
}
