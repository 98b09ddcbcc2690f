package pellera.skiapp.audio.effect;

import pellera.skiapp.ScalePair;
import pellera.skiapp.callback.Callback;
import pellera.skiapp.callback.StateListener;
import pellera.skiapp.modes.Mode;
import pellera.skiapp.tonecache.ToneGenerator;

/**
 * Эффект преобразования звука. Значения двух каналов переводятся в частоту
 * и панораму тона, а слушателю периодически передаются снимки этих значений.
 */
public abstract class AudioEffect {

	public final Callback notifications;
	/**
	 * Fixed at 44100 whatever the argument. setFilterParameters builds new generators with this
	 * rate.
	 */
	protected final int sampleRate;

	private StateListener listener;
	private long slowIntervalMillis = 500;			// интервал между вызовами медленного обновления	
	private long fastIntervalMillis = 50;			// интервал между вызовами быстрого обновления
	private long lastSlowUpdateMillis;
	private long lastFastUpdateMillis;
	/**
	 * The bearing is scaled by angleDegrees/45: 45 passes it unchanged, and 90 doubles it.
	 */
	private float angleDegrees = 45;
	private ToneGenerator filterState;
	private float lowerBound;
	private float upperBound;
	/**
	 * upperBound/lowerBound; with the defaults this is 1500/250 = 6.
	 */
	private float ratio;
	private long lastLatencyMillis;			// длительность последнего медленного обновления в мс
	
	/**
	 * Создаёт новый эффект. Частота дискретизации всегда 44100 Гц.
	 * @param notifications обработчик уведомлений (не должен быть null)
	 */
	public AudioEffect(Callback notifications, int sampleRate, float lowerFrequencyBound, float upperFrequencyBound) {
		this.notifications = notifications;
		this.sampleRate = 44100;

		// установка диапазона частот по умолчанию: 250 и 1500 Гц
		setGainRange(250,1500);
		
		if (notifications != null) {
			// Argument order matches setFilterParameters: rate, cutoff, depth, 16.
			setFilterState(new ToneGenerator(44100, 0.25f, 0.0875f, 16));
		} else {
			throw new IllegalStateException("CoreNotifications instance must not be null in this constructor");
		}
		
		// Both schedules start now, so the next call runs the first update of each.
		lastSlowUpdateMillis = lastFastUpdateMillis = System.currentTimeMillis();
	}

	/**
	 * Быстрое обновление: передаёт слушателю текущий снимок значений каналов.
	 * @param timeNow текущее время
	 * @param forcedUpdate true, если слушателю нужно также сообщить состояние каналов
	 */
	private void dispatchFastUpdate(long timeNow, boolean forcedUpdate) {
		StateListener itcopy = this.listener;

		long elapsed = timeNow - lastFastUpdateMillis;
		
		if (elapsed >= 0) {
			int count = (int)(elapsed / fastIntervalMillis);
			// Before a full interval has passed, the count is forced to 1. The update still runs
			// and the schedule moves a full interval ahead, so later calls see negative elapsed
			// and skip until time catches up. Example with 50 ms and last = 1000: a call at 1020
			// dispatches and sets last to 1050; a call at 1030 does nothing; at 1260 the count is
			// 4 and last becomes 1250.
			if (count <= 0) count = 1;
			
			lastFastUpdateMillis += fastIntervalMillis*count;
			
			// снапшот может не существовать, если какой-то из каналов ещё не инициализирован
			// если это так - никаких сообщений не рассылается до тех пор, пока оба канала не появятся
			ScalePair sp = getOrCreateSnapshot();
			
			if (sp != null && itcopy != null) {
				itcopy.onSample(sp);
			}
		}
		
		// сообщаем новое состояние, даже если оно не изменилось -- возможно,
		// это первый вызов для этого обработчика
		if (forcedUpdate && itcopy != null) {
			// Sent whenever forced, even when the schedule skipped the sample above.
			itcopy.onStateChanged(firstSourceActive, secondSourceActive);
		}
	}

	
	/**
	 * Переводит силу сигнала в частоту тона
	 * @param strength сила сигнала
	 * @return Частота тона
	 */
	private float computeGain(float strength) {
		// вычисляем экспоненциальную шкалу от strength.
		final float lowerStrengthThreshold = 0.1f;
		final float upperSrengthThreshold = 1.f;
		final float maxStrengthSteps = 15;
		
		final float normalizeStrengthFactor = 1/(upperSrengthThreshold-lowerStrengthThreshold);
		final float strengthGranularity = 1/(float)maxStrengthSteps;
				
		float clampedStrength = strength - lowerStrengthThreshold;
		float normalizedStrength = clampedStrength * normalizeStrengthFactor;
		// Strength is quantised to 15 steps over 0.1..1 and mapped exponentially. 0.1 gives
		// lowerBound and 1.0 gives upperBound. 0.55 rounds to step 8 and gives 6^(8/15)*250, about
		// 650 Hz, with the defaults. Values outside 0.1..1 are not clamped and land outside the
		// range.
		float fixedPointStrength = Math.round(normalizedStrength*maxStrengthSteps)*strengthGranularity;
		float effectiveStrength = (float)Math.pow(ratio, fixedPointStrength)*lowerBound;
		
		return effectiveStrength;
	}
	
	/**
	 * Гарантирует размещение данной частоты тона в разумных границах (от 200 Гц
	 * до 12 кГц)
	 * @param value требуемая частота тона в Гц
	 * @return Разумная частота тона в Гц
	 */
	private static float clampCutoff(float value) {
		final float lowerBound = 200;
		final float upperBound = 12000;
		
		// Written as !(value > lowerBound) so that NaN also becomes 200.
		if (!(value > lowerBound)) value = lowerBound;
		if (value > upperBound) value = upperBound;
		
		return value;
	}
	
	private boolean pendingReset;
	
	// медленное обновление: переводит снимок каналов в частоту и панораму тона
	// и передаёт сгенерированные буферы на обработку
	private void updateSlow(long timeNow) {
		long elapsed = timeNow - lastSlowUpdateMillis;
		
		if (elapsed >= 0) {
			int elapsedCount = (int) (elapsed / slowIntervalMillis);
			// Same schedule rule as in dispatchFastUpdate, using slowIntervalMillis.
			if (elapsedCount <= 0) elapsedCount = 1;
			
			lastSlowUpdateMillis += slowIntervalMillis*elapsedCount;
			ScalePair sp = getOrCreateSnapshot();
			
			if (sp != null) {
				float value = sp.magnitude();
				float bearing = sp.bearing() * (angleDegrees/45);
				float frequency = computeGain(value);
				
				filterState.setFrequency(frequency);
				filterState.setPan(bearing);
				
				processBuffer(filterState.getLeftSamples(), filterState.getRightSamples());
			
				// Measures the time spent generating and processing the buffers.
				lastLatencyMillis = System.currentTimeMillis() - timeNow;
			}
		}
	}
	
	private ScalePair snapshot;
	private boolean firstSourceActive, secondSourceActive;
	private int firstSourceValue, secondSourceValue;
	private long sourceTimestamp;
	
	private ScalePair getOrCreateSnapshot() {
		// Cached until an activate or deactivate call clears it, and built only while both sources
		// are active.
		if (snapshot == null && (firstSourceActive && secondSourceActive)) {
			// Source values are percentages: 75 becomes 0.75.
			float firstScale = firstSourceValue/100.f;
			float secondScale = secondSourceValue/100.f;
			// Uses the timestamp of whichever source reported last.
			snapshot = new ScalePair(sourceTimestamp, firstScale, secondScale);
		}
		
		return snapshot;
	}
	
	
	/**
	 * Устанавливает максимальный угол, на который масштабируется панорама тона.
	 * @param angle максимальный угол (от 0 до 90 градусов)
	 */
	public final void setAngleDegrees(float angle) {
		angle = Math.abs(angle);
		// Negative angles are mirrored. 90 and above, and NaN, become 90.
		if (!(angle < 90)) angle = 90;
		
		this.angleDegrees = angle;
	}

	public final void setFilterParameters(float cutoff, float depth) {
		float cutoffDelta = Math.abs(cutoff-filterState.getCutoff());
		float depthDelta = Math.abs(depth-filterState.getDepth());
		
		final float epsilon = 0.0001f;
		
		// The generator is replaced only when a parameter moves by more than 0.0001, so repeated
		// identical calls keep its state.
		if (cutoffDelta > epsilon || depthDelta > epsilon) {
			setFilterState(new ToneGenerator(sampleRate, cutoff, depth, 16));
		}
	}
	
	/**
	 * Устанавливает генератор тона для этого эффекта.
	 */
	protected void setFilterState(ToneGenerator filterState) {
		this.filterState = filterState;
	}

	/**
	 * Обрабатывает сгенерированные буферы левого и правого каналов.
	 * @param lbuf сгенерированный левый канал аудио
	 * @param rbuf сгенерированный правый канал аудио
	 */
	protected abstract void processBuffer(short[] lbuf, short[] rbuf);
	
	
	
	
	
	/**
	 * Отмечает, что указанный канал стал неактивным
	 * @param mode режим конфигурации каналов
	 */
	public final void deactivateSource(int mode) {
		synchronized (this) {
			boolean closuringEdge = false;
			
			if (mode == Mode.MODE_FIRST) {
				if (firstSourceActive) {
					firstSourceActive = false;
					closuringEdge = true;
				}
				
				// Cleared even if the source was already inactive.
				snapshot = null;
			} else if (mode == Mode.MODE_SECOND) {
				if (secondSourceActive) {
					secondSourceActive = false;
					closuringEdge = true;
				}
				
				snapshot = null;
			} 
			
			// Set only on a real transition, and cleared by tick.
			pendingReset |= closuringEdge;
			
			// An unknown mode changes nothing, but the updates below still run.
			long timeNow = System.currentTimeMillis();
			updateSlow(timeNow);
			dispatchFastUpdate(timeNow, closuringEdge);
		}
	}
	
	
	/**
	 * Отмечает, что указанный канал стал активным и передаёт данные от этого канала
	 * @param value наиболее свежее значение от этого канала
	 * @param timestamp метка времени для этого значения
	 * @param mode режим конфигурации эффекта
	 */
	public final void activateSource(int value, long timestamp, int mode) {
		synchronized (this) {
			boolean openingEdge = false;
			
			if (mode == Mode.MODE_FIRST) {
				if (!firstSourceActive) {
					firstSourceActive = true;
					openingEdge = true;
				}
				
				// The value is stored on every call, not only on the edge.
				firstSourceValue = value;
				sourceTimestamp = timestamp;
				snapshot = null;
			} else if (mode == Mode.MODE_SECOND) {
				if (!secondSourceActive) {
					secondSourceActive = true;
					openingEdge = true;
				}

				secondSourceValue = value;
				sourceTimestamp = timestamp;
				snapshot = null;
			}
			
			pendingReset |= openingEdge;
			
			long timeNow = System.currentTimeMillis();
			updateSlow(timeNow);
			dispatchFastUpdate(timeNow, openingEdge);
		}
	}

	/**
	 * Периодически обновляет эффект.
	 * @param timeMillis не используется, берётся текущее время
	 */
	public synchronized void tick(long timeMillis) {
		// Any number of edges since the last tick produce a single onComplete.
		if (pendingReset) {
			pendingReset = false;
			// состояние одного из каналов изменилось -- уведомляем обработчик
			if (notifications != null)
				notifications.onComplete();
		}

		long timeNow = System.currentTimeMillis();
		
		updateSlow(timeNow);
		dispatchFastUpdate(timeNow, false);
	}
	
	/**
	 * Устанавливает указанный обработчик быстрых обновлений. Если обработчик не равен
	 * null, сразу же вызывается быстрый обработчик для установки текущего состояния.
	 * @param listener обработчик
	 */
	public final synchronized void setListener(StateListener listener) {
		// Setting the same listener again does nothing, so no forced state is sent.
		if (this.listener != listener) {
			this.listener = listener;
			
			if (listener != null) {
				long timeNow = System.currentTimeMillis();
				dispatchFastUpdate(timeNow, true);
			}
		}
	}
	
	
	public abstract boolean isReady();
	
	/**
	 * Устанавливает диапазон частот тона. Границы ограничиваются
	 * диапазоном от 200 Гц до 12 кГц.
	 */
	public final void setGainRange(float lowerBound, float upperBound) {
		this.lowerBound = clampCutoff(lowerBound);
		this.upperBound = clampCutoff(upperBound);
		// If upper is below lower, ratio is under 1 and frequency falls as strength rises.
		// 200..12000 gives a ratio of 60.
		this.ratio = this.upperBound/this.lowerBound;
		
	}

	public final void setSlowIntervalMillis(long slowInterval) {
		// Must be positive: zero makes the next update divide by zero and throw
		// ArithmeticException.
		this.slowIntervalMillis = slowInterval;
	}

	public final void setFastIntervalMillis(long fastInterval) {
		// Must be positive, for the same reason.
		this.fastIntervalMillis = fastInterval;
	}

	public abstract boolean isActive();
	public abstract boolean isStreaming();

	public abstract void reset();
	
	public final float getLowerBound() {
		return lowerBound;
	}

	public final float getUpperBound() {
		return upperBound;
	}
	
	/**
	 * A returns the generator's depth, and B returns its cutoff.
	 */
	public final float getCoefficientA() {
		return filterState.getDepth();
	}
	
	public final float getCoefficientB() {
		return filterState.getCutoff();
	}
	
	public final float getAngleDegrees() {
		return angleDegrees;
	}

	public final long getSlowIntervalMillis() {
		return slowIntervalMillis;
	}

	public final long getFastIntervalMillis() {
		return fastIntervalMillis;
	}
	
	public final boolean isFirstSourceActive() {
		return firstSourceActive;
	}
	
	public final boolean isSecondSourceActive() {
		return secondSourceActive;
	}
}
