/*
 * Serializable model of the scenario dashboard: an array of scenarios plus counters for unread
 * notifications and pending actions. Each scenario carries its state flags (enabled, paused by the
 * user, manual mode, runnable, needs GPS), a basic tile layout, an array of extended layout cells
 * and, for custom scenarios, the conditions and actions of its logic. Every nested type implements
 * Serializable, so the whole tree can pass through Java serialization as one object.
 */
package it.evvaria.model;

import java.io.Serializable;
import java.util.List;

public class Scenario_Dash implements Serializable {

    private Data[] data;
    private AdditionalData additionalData;

    public Data[] getData() {
        return data;
    }

    public AdditionalData getAdditionalData() {
        return additionalData;
    }

    /**
     * The two counters are the only values in this tree with setters, so a caller can update them
     * locally without a new reply.
     */
    public static class AdditionalData implements Serializable {

        private int unreadNotifications;
        private int pendingActions;

        public int getUnreadNotifications() {
            return unreadNotifications;
        }

        public void setUnreadNotifications(int unreadNotifications) {
            this.unreadNotifications = unreadNotifications;
        }

        public int getPendingActions() {
            return pendingActions;
        }

        public void setPendingActions(int pendingActions) {
            this.pendingActions = pendingActions;
        }
    }

    public static class Data implements Serializable {

        private int id;
        private String name;
        private String description;
        private int prototype_id;
        private int notifyCount;
        private boolean enabled;
        private boolean requireGPS;
        private boolean pausedFromUser;
        private boolean manualMode;
        private boolean runnable;
        private Layout layout;
        /**
         * One entry per extra cell of the tile; null if never set.
         */
        private Extended[] extended_layout;
        private CustomLogic customLogic;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the same name field as getName(), so both accessors always agree.
         */
        public String getNome() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public int getPrototype_id() {
            return prototype_id;
        }

        public int getNotifyCount() {
            return notifyCount;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isRequireGPS() {
            return requireGPS;
        }

        public boolean isPausedFromUser() {
            return pausedFromUser;
        }

        public boolean isManualMode() {
            return manualMode;
        }

        public boolean isRunnable() {
            return runnable;
        }

        public Layout getLayout() {
            return layout;
        }

        public Extended[] getExtended_layout() {
            return extended_layout;
        }

        public CustomLogic getCustomLogic() {
            return customLogic;
        }
    }

    /**
     * Basic tile look: layout_type is an int code and bg_color a string, both left for the caller
     * to interpret.
     */
    public static class Layout implements Serializable {

        private int layout_type;
        private String bg_color;
        private String text;
        private String tag_name;
        private String image;

        public int getLayout_type() {
            return layout_type;
        }

        public String getBg_color() {
            return bg_color;
        }

        public String getText() {
            return text;
        }

        public String getTag_name() {
            return tag_name;
        }

        public String getImage() {
            return image;
        }
    }

    /**
     * A cell of the extended layout; colspan and rowspan are strings while startCell is an int, so
     * the spans must be parsed before any arithmetic with startCell.
     */
    public static class Extended implements Serializable {

        private String type;
        private String value;
        private String label;
        private String colspan;
        private String rowspan;
        private int startCell;
        private Style style;

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }

        public String getColspan() {
            return colspan;
        }

        public String getRowspan() {
            return rowspan;
        }

        public int getStartCell() {
            return startCell;
        }

        public Style getStyle() {
            return style;
        }
    }

    /**
     * Text styling for an extended cell; singleLine reads as false when never set.
     */
    public static class Style implements Serializable {

        private String color;
        private String decoration;
        private String textAlign;
        private boolean singleLine;

        public String getColor() {
            return color;
        }

        public String getDecoration() {
            return decoration;
        }

        public String getTextAlign() {
            return textAlign;
        }

        public boolean isSingleLine() {
            return singleLine;
        }
    }

    /**
     * The logic of a custom scenario: conditions and actions are lists that stay null if never
     * set, and exec_conf is a flag read through isExec_conf().
     */
    public static class CustomLogic implements Serializable {

        private List<Condition> conditions;
        private List<Action> actions;
        private String icon;
        private boolean exec_conf;

        public List<Condition> getConditions() {
            return conditions;
        }

        public List<Action> getActions() {
            return actions;
        }

        public String getIcon() {
            return icon;
        }

        public boolean isExec_conf() {
            return exec_conf;
        }
    }

    /**
     * values is declared as Object, so serializing a Condition succeeds only if the object it
     * holds is itself Serializable.
     */
    public static class Condition implements Serializable {

        private long id;
        private String name;
        private String icon;
        private String operator;
        private Object values;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }

        public String getOperator() {
            return operator;
        }
    }

    /**
     * The same rule holds for Action.values: Java serialization throws NotSerializableException if
     * it holds a non-serializable object. Ids here and in Condition are long, while scenario ids
     * in Data are int.
     */
    public static class Action implements Serializable {

        private long id;
        private String name;
        private Object values;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
