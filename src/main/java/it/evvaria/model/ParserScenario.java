/*
 * Serializable list of scenario groups, each with a name, description, image and an array of
 * scenario prototypes identified by id.
 */
package it.evvaria.model;

import java.io.Serializable;

public class ParserScenario implements Serializable {

    private Data[] data;

    public Data[] getData() {
        return data;
    }

    public static class Data implements Serializable {

        private String name;
        private String description;
        private String image;
        private Configscenarioprot[] scenarioPrototypes;

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getImage() {
            return image;
        }

        public Configscenarioprot[] getScenarioPrototypes() {
            return scenarioPrototypes;
        }
    }

    /**
     * Unlike Data this is an inner, non-static class, so every instance is tied to an enclosing
     * ParserScenario, and Java serialization of one also writes that enclosing object. setId is
     * the only setter in this file.
     */
    public class Configscenarioprot implements Serializable {

        private String id;
        private String name;
        private String description;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }
}
