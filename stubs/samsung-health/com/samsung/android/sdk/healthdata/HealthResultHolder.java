/* Stand-in for the Samsung Health data SDK (see HealthDataStore): the answer to a request. */
package com.samsung.android.sdk.healthdata;

public interface HealthResultHolder<T> {

	interface ResultListener<T> {
		void onResult(T result);
	}

	void setResultListener(ResultListener<T> listener);

	T await();

	/** The stand-in answers every request at once. */
	static <T> HealthResultHolder<T> done(final T result) {
		return new HealthResultHolder<T>() {
			@Override
			public void setResultListener(ResultListener<T> listener) { listener.onResult(result); }

			@Override
			public T await() { return result; }
		};
	}
}
