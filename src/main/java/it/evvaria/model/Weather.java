/*
 * Read-only tree of a weather reply: query, results and channel, then units, wind, astronomy and
 * an item with the current condition and a forecast list. Every value is a string, and the units
 * are given once in Units rather than beside each number.
 */
package it.evvaria.model;

import java.util.List;

public class Weather {

    private Query query;

    public Query getQuery() {
        return query;
    }

    public static class Query {

        private Results results;

        public Results getResults() {
            return results;
        }
    }

    public static class Results {

        private Channel channel;

        public Channel getChannel() {
            return channel;
        }
    }

    /**
     * Reaching the temperature means calling
     * getQuery().getResults().getChannel().getItem().getCondition().getTemp(); any level left null
     * makes that chain throw NullPointerException, so each step needs a null check when a reply
     * can be partial.
     */
    public static class Channel {

        private Units units;
        private Wind wind;
        private Astronomy astronomy;
        private Item item;

        public Units getUnits() {
            return units;
        }

        public Wind getWind() {
            return wind;
        }

        public Astronomy getAstronomy() {
            return astronomy;
        }

        public Item getItem() {
            return item;
        }
    }

    public static class Units {

        private String temperature;
        private String speed;

        public String getTemperature() {
            return temperature;
        }

        public String getSpeed() {
            return speed;
        }
    }

    public static class Wind {

        private String speed;

        public String getSpeed() {
            return speed;
        }
    }

    public static class Astronomy {

        private String sunrise;
        private String sunset;

        public String getSunrise() {
            return sunrise;
        }

        public String getSunset() {
            return sunset;
        }
    }

    public static class Item {

        private Condition condition;
        private List<Forecast> forecast;

        public Condition getCondition() {
            return condition;
        }

        public List<Forecast> getForecast() {
            return forecast;
        }
    }

    public static class Condition {

        private String temp;

        public String getTemp() {
            return temp;
        }
    }

    /**
     * Low and high are strings, so parse them before comparing; as text, "9" sorts after "10".
     */
    public static class Forecast {

        private String low;
        private String high;

        public String getLow() {
            return low;
        }

        public String getHigh() {
            return high;
        }
    }
}
