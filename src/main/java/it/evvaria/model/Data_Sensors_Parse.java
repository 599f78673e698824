/*
 * Describes a sensor-data reply that Gson builds by field name: a status and a data object that
 * holds a list of channels. Each channel carries identity fields, a price per watt, an optional
 * currency-rate block, month entries and a tree of aggregates, in which each aggregate holds days
 * and each day holds hours. The aggregate, day and hour levels repeat the same statistic fields:
 * start, slot size, samples, uptime, partial mean and aggregator id. Days and hours add a mean,
 * while aggregates and days add a minimum and a maximum. All nested types are non-static inner
 * classes and only store values.
 */
package it.evvaria.model;

import java.util.List;

public class Data_Sensors_Parse {
	
	/**
	 * Null when the reply lacks a data key, so callers need to check it before walking the
	 * channels.
	 */
	Data data;
	int status;
	
	public Data getData() {
		return data;
	}

	public int getStatus() {
		return status;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public class Data {
		
		/**
		 * Public and named channels, which is the JSON key Gson reads, even though the accessors
		 * are getChannel and setChannel.
		 */
		public List <Channel> channels;

		public List <Channel> getChannel() {
			return channels;
		}

		public void setChannel(List <Channel> channels) {
			this.channels = channels;
		}
		
		/**
		 * Inner class of Data, so code that builds one directly needs an enclosing instance, for
		 * example data.new Channel().
		 */
		public class Channel {
			long id;
			String name;
			String tags;
			String units;
			String symbol;
			long sensor_id;
			String sensor_name;
			/**
			 * These ids are primitive longs, so each one reads as 0 when its key is missing from
			 * the JSON.
			 */
			long current_hour_aggr_id;
			long current_day_aggr_id;
			/**
			 * Named with a leading m, so the JSON key must be mcurrent_month_aggr_id for Gson to
			 * fill it.
			 */
			long mcurrent_month_aggr_id;
			int device_id;
			/**
			 * Stored as received; no cost is computed anywhere in this class.
			 */
			float pricePerWatt;
			public List <Aggregates> aggregates;
			public List <Month> months;
			/**
			 * Null unless the reply includes a changeRate object.
			 */
			ChangeRate changeRate;
			
			
			
			public List<Aggregates> getAggregates() {
				return aggregates;
			}

			public ChangeRate getChangeRate() {
				return changeRate;
			}

			public long getCurrent_day_aggr_id() {
				return current_day_aggr_id;
			}

			public long getCurrent_hour_aggr_id() {
				return current_hour_aggr_id;
			}

			public int getDevice_id() {
				return device_id;
			}

			public long getId() {
				return id;
			}

			public long getMcurrent_month_aggr_id() {
				return mcurrent_month_aggr_id;
			}

			public List <Month> getMonths() {
				return months;
			}

			public String getName() {
				return name;
			}

			public float getPricePerWatt() {
				return pricePerWatt;
			}

			public long getSensor_id() {
				return sensor_id;
			}

			public String getSensor_name() {
				return sensor_name;
			}

			public String getSymbol() {
				return symbol;
			}

			public String getTags() {
				return tags;
			}

			public String getUnits() {
				return units;
			}

			public void setAggregates(List<Aggregates> aggregates) {
				this.aggregates = aggregates;
			}

			public void setChangeRate(ChangeRate changeRate) {
				this.changeRate = changeRate;
			}

			public void setCurrent_day_aggr_id(long current_day_aggr_id) {
				this.current_day_aggr_id = current_day_aggr_id;
			}

			public void setCurrent_hour_aggr_id(long current_hour_aggr_id) {
				this.current_hour_aggr_id = current_hour_aggr_id;
			}

			public void setDevice_id(int device_id) {
				this.device_id = device_id;
			}

			public void setId(long id) {
				this.id = id;
			}

			public void setMcurrent_month_aggr_id(long mcurrent_month_aggr_id) {
				this.mcurrent_month_aggr_id = mcurrent_month_aggr_id;
			}

			public void setMonths(List<Month> months) {
				this.months = months;
			}

			public void setName(String name) {
				this.name = name;
			}

			public void setPricePerWatt(float pricePerWatt) {
				this.pricePerWatt = pricePerWatt;
			}

			public void setSensor_id(long sensor_id) {
				this.sensor_id = sensor_id;
			}

			public void setSensor_name(String sensor_name) {
				this.sensor_name = sensor_name;
			}

			public void setSymbol(String symbol) {
				this.symbol = symbol;
			}

			public void setTags(String tags) {
				this.tags = tags;
			}

			public void setUnits(String units) {
				this.units = units;
			}

			/**
			 * Holds a currency-rate block: a source, a success flag, terms, a timestamp and a
			 * quotes object.
			 */
			public class ChangeRate {
				String source;
				Quotes quotes;
				boolean success;
				String terms;
				long timestamp;
				
				public class Quotes {
					/**
					 * Gson matches these upper-case field names to the keys USDEUR and USDUSD
					 * exactly, including case.
					 */
					float USDEUR;
					float USDUSD;
					
					public float getUSDEUR() {
						return USDEUR;
					}
					public float getUSDUSD() {
						return USDUSD;
					}
					public void setUSDEUR(float value) {
						USDEUR = value;
					}
					public void setUSDUSD(float value) {
						USDUSD= value;
					}	
				}


				public Quotes getQuotes() {
					return quotes;
				}

				public String getSource() {
					return source;
				}

				public String getTerms() {
					return terms;
				}

				public long getTimestamp() {
					return timestamp;
				}

				public boolean isSuccess() {
					return success;
				}

				public void setQuotes(Quotes quotes) {
					this.quotes = quotes;
				}

				public void setSource(String source) {
					this.source = source;
				}

				public void setSuccess(boolean success) {
					this.success = success;
				}

				public void setTerms(String terms) {
					this.terms = terms;
				}

				public void setTimestamp(long timestamp) {
					this.timestamp = timestamp;
				}
			}
			
			/**
			 * Top level of the statistics tree: its days list holds Day objects and each Day holds
			 * Hours, so a full walk takes three nested loops, each of which may meet a null list.
			 */
			public class Aggregates {
				long start;
				int slot_size;
				long uptime;
				/**
				 * Kept as received; no mean is derived here from samples or any other field.
				 */
				float partial_mean_value;
				long samples;
				float maxValue;
				float minValue;
				/**
				 * Public, like channels, aggregates and months, while the other fields are
				 * package-private.
				 */
				public List <Day> days;
				long aggregator_id;
				
				
				public long getAggregator_id() {
					return aggregator_id;
				}

				public List <Day> getDays() {
					return days;
				}

				public float getMaxValue() {
					return maxValue;
				}

				public float getMinValue() {
					return minValue;
				}

				public float getPartial_mean_value() {
					return partial_mean_value;
				}

				public long getSamples() {
					return samples;
				}

				public int getSlot_size() {
					return slot_size;
				}

				public long getStart() {
					return start;
				}

				public long getUptime() {
					return uptime;
				}

				public void setAggregator_id(long aggregator_id) {
					this.aggregator_id = aggregator_id;
				}

				public void setDays(List<Day> days) {
					this.days = days;
				}

				public void setMaxValue(float maxValue) {
					this.maxValue = maxValue;
				}

				public void setMinValue(float minValue) {
					this.minValue = minValue;
				}

				public void setPartial_mean_value(float partial_mean_value) {
					this.partial_mean_value = partial_mean_value;
				}

				public void setSamples(long samples) {
					this.samples = samples;
				}

				public void setSlot_size(int slot_size) {
					this.slot_size = slot_size;
				}

				public void setStart(long start) {
					this.start = start;
				}

				public void setUptime(long uptime) {
					this.uptime = uptime;
				}
				
				/**
				 * Adds mean_value next to partial_mean_value, a field that Aggregates does not
				 * have.
				 */
				public class Day {
					float partial_mean_value;
					int slot_size;
					float maxValue;
					long samples;
					List<Hours> hours;
					float mean_value;
					long start;
					float minValue;
					long uptime;
					long aggregator_id;			
					
					public long getAggregator_id() {
						return aggregator_id;
					}

					public List<Hours> getHours() {
						return hours;
					}

					public float getMaxValue() {
						return maxValue;
					}

					public float getMean_value() {
						return mean_value;
					}

					public float getMinValue() {
						return minValue;
					}

					public float getPartial_mean_value() {
						return partial_mean_value;
					}

					public long getSamples() {
						return samples;
					}

					public int getSlot_size() {
						return slot_size;
					}

					public long getStart() {
						return start;
					}

					public long getUptime() {
						return uptime;
					}

					public void setAggregator_id(long aggregator_id) {
						this.aggregator_id = aggregator_id;
					}

					public void setHours(List<Hours> hours) {
						this.hours = hours;
					}

					public void setMaxValue(float maxValue) {
						this.maxValue = maxValue;
					}

					public void setMean_value(float mean_value) {
						this.mean_value = mean_value;
					}

					public void setMinValue(float minValue) {
						this.minValue = minValue;
					}

					public void setPartial_mean_value(float partial_mean_value) {
						this.partial_mean_value = partial_mean_value;
					}

					public void setSamples(long samples) {
						this.samples = samples;
					}

					public void setSlot_size(int slot_size) {
						this.slot_size = slot_size;
					}

					public void setStart(long start) {
						this.start = start;
					}

					public void setUptime(long uptime) {
						this.uptime = uptime;
					}



					/**
					 * The deepest level, with no minValue or maxValue fields, so Gson ignores
					 * those keys here if they are sent.
					 */
					public class Hours {
						float partial_mean_value;
						int slot_size;
						/**
						 * Unlike the long samples of Aggregates and Day, this is an int, so a
						 * count above 2147483647 does not fit.
						 */
						int samples;
						long start;
						float mean_value;
						long uptime;
						long aggregator_id;	
						
						public long getAggregator_id() {
							return aggregator_id;
						}

						public float getMean_value() {
							return mean_value;
						}

						public float getPartial_mean_value() {
							return partial_mean_value;
						}

						public int getSamples() {
							return samples;
						}

						public int getSlot_size() {
							return slot_size;
						}

						public long getStart() {
							return start;
						}

						public long getUptime() {
							return uptime;
						}

						public void setAggregator_id(long aggregator_id) {
							this.aggregator_id = aggregator_id;
						}

						public void setMean_value(float mean_value) {
							this.mean_value = mean_value;
						}

						public void setPartial_mean_value(float partial_mean_value) {
							this.partial_mean_value = partial_mean_value;
						}


						public void setSamples(int samples) {
							this.samples = samples;
						}

						public void setSlot_size(int slot_size) {
							this.slot_size = slot_size;
						}

						public void setStart(long start) {
							this.start = start;
						}


						public void setUptime(long uptime) {
							this.uptime = uptime;
						}
						
						
						
					}
				}	
			}
			
			/**
			 * Holds an id and a start time for one month entry, both as plain longs.
			 */
			public class Month {
				long id;
				long timestart;

				public long getId() {
					return id;
				}

				public long getTimestart() {
					return timestart;
				}

				public void setId(long id) {
					this.id = id;
				}

				public void setTimestart(long timestart) {
					this.timestart = timestart;
				}
			}

			
			
					
		}
	}

	
}
