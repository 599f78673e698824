/*
 * Models gates: SmartGate holds a status string and an array of DatiSmartGate records, each
 * describing one gate with connectivity flags, addresses, firmware information, an owning User and
 * a list of Bee entries. Every class is a Serializable holder whose getters and setters read and
 * write fields directly, with no validation or copying. DatiSmartGate, Bee and User are all
 * non-static inner classes of SmartGate, even though the indentation suggests deeper nesting.
 * Their instances therefore need an enclosing SmartGate and carry a reference to it when
 * serialized.
 */
package it.evvaria.model;

import java.io.Serializable;
import java.util.List;

public class SmartGate implements Serializable {
    String status;
   /**
    * Null until setData is called; the getter returns the array itself, so changing an element
    * through it changes this object.
    */
   DatiSmartGate data[];

    public DatiSmartGate[] getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }

    public void setData(DatiSmartGate[] data) {
        this.data = data;
    }
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Inner class, created as gate.new DatiSmartGate(); each record keeps a hidden reference to
     * its SmartGate.
     */
    public class DatiSmartGate implements Serializable {
        int id;
        String label;
        String serial;
        /**
         * Read through isConnected() and written through setIsConnected(), so any caller must use
         * those exact accessor names.
         */
        boolean isConnected;
        User user;
        /**
         * Stored independently of bees, and nothing here keeps it equal to bees.size(): a record
         * may report 3 while bees holds 2 entries or is null.
         */
        int beeConnected;
        boolean virtual;
        boolean hasWifi;
        boolean hasBluetooth;
        String ip;
        String local_ip;
        List<Bee> bees;
        /**
         * A raw long that this class neither converts nor checks.
         */
        long lastUpdate;
        boolean inProgrammingMode;
        /**
         * Accessed as isLastVersion() and setLastVersion() rather than by the field name; it is
         * stored separately from firmware_version and never derived from it.
         */
        boolean isLastFirmwareVersion;
        String firmware_version;

        public int getId() {
            return id;
        }

        public List<Bee> getBees() {
            return bees;
        }

        public int getBeeConnected() {
            return beeConnected;
        }

        public long getLastUpdate() {
            return lastUpdate;
        }

        public String getIp() {
            return ip;
        }

        public String getLocal_ip() {
            return local_ip;
        }

        public String getLabel() {
            return label;
        }

        public String getSerial() {
            return serial;
        }

        public User getUser() {
            return user;
        }

        public boolean isConnected() {
            return isConnected;
        }

        public boolean isHasBluetooth() {
            return hasBluetooth;
        }

        public boolean isHasWifi() {
            return hasWifi;
        }

        public boolean isInProgrammingMode() {
            return inProgrammingMode;
        }

        public boolean isLastVersion() {
            return isLastFirmwareVersion;
        }

        public boolean isVirtual() {
            return virtual;
        }

        public void setBees(List<Bee> bees) {
            this.bees = bees;
        }

        public void setBeeConnected(int beeConnected) {
            this.beeConnected = beeConnected;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setHasBluetooth(boolean hasBluetooth) {
            this.hasBluetooth = hasBluetooth;
        }

        public void setHasWifi(boolean hasWifi) {
            this.hasWifi = hasWifi;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public void setIsConnected(boolean isConnected) {
            this.isConnected = isConnected;
        }

        public void setInProgrammingMode(boolean inProgrammingMode) {
            this.inProgrammingMode = inProgrammingMode;
        }

        public void setLastUpdate(long lastUpdate) {
            this.lastUpdate = lastUpdate;
        }

        public void setLastVersion(boolean lastFirmwareVersion) {
            isLastFirmwareVersion = lastFirmwareVersion;
        }

        public void setLocal_ip(String local_ip) {
            this.local_ip = local_ip;
        }

        public void setSerial(String serial) {
            this.serial = serial;
        }

        public void setUser(User user) {
            this.user = user;
        }

        public void setVirtual(boolean virtual) {
            this.virtual = virtual;
        }

        public void setFirmware_version(String firmware_version) {
            this.firmware_version = firmware_version;
        }

        public String getFirmware_version() {
            return firmware_version;
        }
    }

        /**
         * Declared directly inside SmartGate despite its indentation, so the entries of a bees
         * list are bound to the outer SmartGate, not to a DatiSmartGate.
         */
        public class Bee implements Serializable{
            long id;
            String name;
            String short_name;
            String prototypeName;
            /**
             * A raw int array whose length and element order are not checked here.
             */
            int color[];

            public int[] getColor() {
                return color;
            }

            public long getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getPrototypeName() {
                return prototypeName;
            }

            public String getShort_name() {
                return short_name;
            }

            public void setColor(int[] color) {
                this.color = color;
            }

            public void setId(long id) {
                this.id = id;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setPrototypeName(String prototypeName) {
                this.prototypeName = prototypeName;
            }

            public void setShort_name(String short_name) {
                this.short_name = short_name;
            }
        }

            /**
             * Also a direct inner class of SmartGate; username and password are plain String
             * fields, so serializing a gate writes them out with the rest of the record.
             */
            public class User implements Serializable {
                int id;
                String username;
                String password;
                String locale;
                String timezone;

                public int getId() {
                    return id;
                }

                public String getLocale() {
                    return locale;
                }

                public String getPassword() {
                    return password;
                }

                public String getTimezone() {
                    return timezone;
                }

                public String getUsername() {
                    return username;
                }

                public void setId(int id) {
                    this.id = id;
                }

                public void setLocale(String locale) {
                    this.locale = locale;
                }

                public void setPassword(String password) {
                    this.password = password;
                }

                public void setTimezone(String timezone) {
                    this.timezone = timezone;
                }

                public void setUsername(String username) {
                    this.username = username;
                }
            }
    }
