/* Stand-in for the Samsung Health data SDK (see HealthDataStore): reads the rows the platform keeps. */
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HealthDataResolver {

	/**
	 * The store and handler are ignored. Results never go through the handler, and reads work
	 * without a connected store.
	 */
	public HealthDataResolver(HealthDataStore store, Handler handler) {
	}

	public HealthResultHolder<ReadResult> read(ReadRequest request) {
		List<HealthData> found = new ArrayList<>();
		synchronized(HealthDataStore.rows) {
			List<HealthData> all = HealthDataStore.rows.get(request.dataType);
			if(all != null)
				for(HealthData row : all)
					if(request.filter == null || row.getLong(request.filter.property) > request.filter.value)
						found.add(row);
		}
		return HealthResultHolder.done(new ReadResult(found));
	}

	public static class Filter {
		final String property;
		final long value;

		private Filter(String property, long value) {
			this.property = property;
			this.value = value;
		}

		public static Filter greaterThan(String property, Long value) {
			return new Filter(property, value);
		}
	}

	public static class ReadRequest {
		final String dataType;
		final Filter filter;

		ReadRequest(String dataType, Filter filter) {
			this.dataType = dataType;
			this.filter = filter;
		}

		public static class Builder {
			private String dataType;
			private Filter filter;

			public Builder setDataType(String dataType) {
				this.dataType = dataType;
				return this;
			}

			public Builder setFilter(Filter filter) {
				this.filter = filter;
				return this;
			}

			public ReadRequest build() {
				return new ReadRequest(dataType, filter);
			}
		}
	}

	public static class ReadResult implements Iterable<HealthData> {
		private final List<HealthData> rows;

		ReadResult(List<HealthData> rows) {
			this.rows = rows;
		}

		@Override
		public Iterator<HealthData> iterator() { return rows.iterator(); }

		/**
		 * This does nothing here, while in the SDK it releases the cursor behind the result.
		 */
		public void close() {
		}
	}
}
