/*
 * Turns consecutive track samples into motion values and a running estimate across the four modes
 * in modeNames. The constructor fits a quadratic through the previous, current and earlier samples
 * to get first and second time derivatives of their ECEF positions and first derivatives of their
 * height and width. It then derives heading, progress, speed and a local frame at the current
 * sample. evaluate scores each mode against a SpeedCurve, centres and scales the scores, and
 * integrates them onto the weights of the Kinematics passed as prev, so that one must be evaluated
 * first.
 */
package pellera.skiapp.segment;

import pellera.skiapp.Route;
import pellera.skiapp.GeoPoint2;
import pellera.skiapp.SkiPoint;
import pellera.skiapp.TrackBuffer;
import pellera.skiapp.motion.SpeedCurve;

public final class Kinematics {
    private int maxLoadIndex;
    public float loadFactor;
    private String label;
    /**
     * Index order shared by weights and rawWeights: 0 hold, 1 walk, 2 lift, 3 downhill, matching
     * how evaluate assigns them.
     */
    public static final String[] modeNames = {"hold", "walk", "lift", "downhill"};
    public static final float[] modeWeights = {0.5f, 0.5f, 1.0f, 1.5f};
    public final Route frame;
    public final GeoPoint2 state;
    /**
     * The current sample's timestamp, which the constructor treats as milliseconds; evaluate
     * subtracts prev.time from it to get the integration step.
     */
    public final long time;
    public final float heading;
    public final float progress;
    /**
     * First time derivative of position at the current sample, converted to the local frame by the
     * constructor; rate holds the second derivative in the same frame.
     */
    public final Vec3f accel;
    public final Vec3f rate;
    public final float speed;
    public final float cross;
    /**
     * Mode weights that sum to one after the constructor and after each evaluate; the next
     * sample's evaluate builds on them.
     */
    public final float[] weights = new float[4];
    private float gpsAccel;
    private float verticalAccel;
    private float tilt;
    private float radius;
    /**
     * Centred, scaled mode scores from the last evaluate, zero until then; the next sample reads
     * them for the trapezoidal step.
     */
    private float[] rawWeights = new float[4];
    private int maxRIndex;

    public Kinematics(SkiPoint previous, SkiPoint current, SkiPoint earlier, SkiPoint older, float slopeDamping, boolean debugFlag) {
        Vec3d currentEcef;
        Vec3d earlierEcef;
        Vec3d olderEcef;
        // previous, current and earlier are read here before any null check, so only older may be
        // null. All three timestamps must differ, or the weights below divide by zero.
        double dt1 = previous.timestamp - current.timestamp;
        double dt1Seconds = dt1 * 0.001d;
        double dt2 = previous.timestamp - earlier.timestamp;
        double dt2Seconds = dt2 * 0.001d;
        double dt3 = current.timestamp - earlier.timestamp;
        double dt3Seconds = dt3 * 0.001d;
        // Lagrange weights for a quadratic through the three samples; twice their weighted sum is
        // the second derivative. With samples at 2000, 1000 and 0 ms they are 0.5, -1 and 0.5, so
        // rate becomes xPrev - 2xCur + xEarl.
        double wPrev = 1.0d / (dt1Seconds * dt2Seconds);
        double wCur = -1.0d / (dt1Seconds * dt3Seconds);
        double wEarl = 1.0d / (dt2Seconds * dt3Seconds);
        // Three-point finite-difference weights for the first derivative at the current sample.
        double weightPrev0 = dt3Seconds * wPrev;
        // With those timings the weights are 0.5, 0 and -0.5, which is the central difference
        // (xPrev - xEarl) / 2.
        double weightCur0 = (dt3Seconds - dt1Seconds) * wCur;
        double weightEarl0 = (-dt1Seconds) * wEarl;
        Vec3d previousEcef = previous == null ? null : previous.getEcef();
        if (current == null) {
            currentEcef = null;
        } else {
            currentEcef = current.getEcef();
        }
        if (earlier == null) {
            earlierEcef = null;
        } else {
            earlierEcef = earlier.getEcef();
        }
        if (older == null) {
            olderEcef = null;
        } else {
            olderEcef = older.getEcef();
        }
        // Both vectors stay in ECEF coordinates until the frame transform below.
        this.accel = new Vec3f(previousEcef.x * weightPrev0 + currentEcef.x * weightCur0 + earlierEcef.x * weightEarl0,
                previousEcef.y * weightPrev0 + currentEcef.y * weightCur0 + earlierEcef.y * weightEarl0,
                previousEcef.z * weightPrev0 + currentEcef.z * weightCur0 + earlierEcef.z * weightEarl0);
        this.rate = new Vec3f((previousEcef.x * wPrev + currentEcef.x * wCur + earlierEcef.x * wEarl) * 2.0d,
                (previousEcef.y * wPrev + currentEcef.y * wCur + earlierEcef.y * wEarl) * 2.0d,
                (previousEcef.z * wPrev + currentEcef.z * wCur + earlierEcef.z * wEarl) * 2.0d);
        double dA = previous.height;
        double dB = current.height;
        double dC = earlier.height;
        // The same first-derivative weights applied to height; verticalAccel below does the same
        // for width.
        this.gpsAccel = (float) ((dA * weightPrev0) + (dB * weightCur0) + (dC * weightEarl0));
        float dist;
        // Altitude change from older to previous over the straight-line distance between them, so
        // a drop of 10 over 100 gives -0.1. A missing older sample or a zero distance gives 0.
        if (olderEcef != null && (dist = (float) previousEcef.distance(olderEcef)) > 0.0f) {
            this.progress = (previous.getCurrentAltitude() - older.getCurrentAltitude()) / dist;
        } else {
            this.progress = 0.0f;
        }
        // Printed as RAD in the evaluate trace.
        this.radius = current.getCurrentAltitude() - current.getBaseAltitude();
        if (olderEcef != null) {
            // Heading defaults to the displacement from older to previous. It switches to the not
            // yet converted accel when the squared length of that vector's x and y exceeds 0.5.
            Route frame = new Route(currentEcef, current.position.newEcefVector(), null);
            Vec3f frameVec = new Vec3f((float) (previousEcef.x - olderEcef.x),
                    (float) (previousEcef.y - olderEcef.y),
                    (float) (previousEcef.z - olderEcef.z));
            if (this.accel.xyLengthSquared() > 0.5f) {
                frameVec.x = this.accel.x;
                frameVec.y = this.accel.y;
                frameVec.z = this.accel.z;
            }
            // toLocal works in place, and frameVec is read afterwards.
            frame.toLocal(frameVec);
            float angle = (float) Math.atan2(-frameVec.y, frameVec.x);
            // Negative angles are shifted by about 2π so heading lies in [0, 2π). Local x 0 and y
            // 1 give -π/2, which is stored as about 4.712.
            this.heading = angle + (angle < 0.0f ? 6.283184f : 0.0f);
        } else {
            this.heading = 0.0f;
        }
        // The frame is built from accel before the two toLocal calls rewrite accel and rate in
        // place.
        this.frame = new Route(currentEcef, this.accel, null);
        this.frame.toLocal(this.accel);
        this.frame.toLocal(this.rate);
        this.state = current.position.copy();
        this.state.altitude = current.getCurrentAltitude();
        this.tilt = current.height;
        this.cross = current.width;
        // The horizontal squared length is kept only when strictly between 1 and slopeDamping
        // squared; any other value, NaN included, becomes slopeDamping squared. The vertical part
        // is capped at the horizontal one, so slopeDamping 3, horizontal 4 and vertical 16 give
        // sqrt(8), about 2.83.
        float accLength = this.accel.xyLengthSquared();
        float damping = slopeDamping * slopeDamping;
        if (!(accLength > 1.0f) || !(accLength < damping)) {
            accLength = damping;
        }
        float accZSq = this.accel.z * this.accel.z;
        this.speed = (float) Math.sqrt(accLength + (accZSq < accLength ? accZSq : accLength));
        double dA2 = previous.width;
        double dB2 = current.width;
        double dC2 = earlier.width;
        this.verticalAccel = (float) ((dA2 * weightPrev0) + (dB2 * weightCur0) + (dC2 * weightEarl0));
        // Weights start uniform and raw scores start at zero, so normalizeWeights leaves each
        // weight at 0.25 until evaluate runs.
        for (int i = 0; i < 4; i++) {
            this.weights[i] = 0.25f;
            this.rawWeights[i] = 0.0f;
        }
        this.time = current.timestamp;
        normalizeWeights();
    }

    /**
     * Bounds val to [initialSpeed, startSpeed]. If initialSpeed exceeds startSpeed, the lower bound
     * wins.
     */
    private static float clamp(float val, SpeedCurve curve) {
        if (val > curve.startSpeed) {
            val = curve.startSpeed;
        }
        return val < curve.initialSpeed ? curve.initialSpeed : val;
    }

    /**
     * If any weight is negative, every weight is raised by the most negative one's magnitude; all
     * are then divided by the new total so they sum to one. For -0.2, 0.4, 0.4 and 0.6 the shift
     * is 0.2 and the total 2.0, giving 0, 0.3, 0.3 and 0.4. A shifted total of zero makes inv
     * infinite and the weights non-finite.
     */
    private void normalizeWeights() {
        float min = this.weights[0];
        float sum = this.weights[0];
        for (int i = 1; i < 4; i++) {
            if (min > this.weights[i]) {
                min = this.weights[i];
            }
            sum += this.weights[i];
        }
        float shift = min < 0.0f ? -min : 0.0f;
        float sumActual = sum + (4.0f * shift);
        float inv = 1.0f / sumActual;
        for (int i2 = 0; i2 < 4; i2++) {
            this.weights[i2] = (shift + this.weights[i2]) * inv;
        }
    }

    // Scores the lift, downhill, walk and hold modes and blends them into the running weights;
    // a trace of every term goes to debugBuf if one is given.
    public final float evaluate(Kinematics prev, SpeedCurve curve, long elapsed, StringBuffer debugBuf) {
        float plScore;
        float pdScore;
        float pwScore;
        float phScore;
        long dt;
        if (debugBuf != null) {
            debugBuf.append("time=");
            debugBuf.append(this.time);
            debugBuf.append(", ");
            debugBuf.append("v=");
            debugBuf.append(this.speed);
            debugBuf.append(", ");
            debugBuf.append("ay=");
            debugBuf.append(this.rate.y);
            debugBuf.append(", ");
            debugBuf.append("ax=");
            debugBuf.append(this.rate.x);
            debugBuf.append(", ");
            debugBuf.append("axgps=");
            debugBuf.append(this.gpsAccel);
            debugBuf.append(", ");
            debugBuf.append("p=");
            debugBuf.append(this.progress);
            debugBuf.append(", ");
            debugBuf.append("RAD=");
            debugBuf.append(this.radius);
            debugBuf.append("\n ");
        }
        // puPos is the share of maxDistance left after |cross|. gate is 0 once |cross| exceeds
        // maxDistance and 1 otherwise; it scales every centred score and is the return value.
        float puPos = (curve.maxDistance - Math.abs(this.cross)) / curve.maxDistance;
        float gate = puPos < 0.0f ? 0.0f : 1.0f;
        if (debugBuf != null) {
            debugBuf.append("PU_AV=");
            debugBuf.append((int) (100.0f * puPos));
            debugBuf.append(", ");
        }
        float puRaw = curve.offset - Math.abs(this.verticalAccel);
        float puRange = curve.offset;
        float puPenalty = TrackBuffer.fastTanh((puRaw / puRange) * 5.0f);
        if (debugBuf != null) {
            debugBuf.append("PU_AR=");
            debugBuf.append((int) (100.0f * puPenalty));
            debugBuf.append(", ");
        }
        if (debugBuf != null) {
            debugBuf.append("AC=");
            debugBuf.append(this.cross);
            debugBuf.append(", ");
            debugBuf.append("AR=");
            debugBuf.append((int) (this.verticalAccel * 100.0f));
            debugBuf.append(", ");
            debugBuf.append("OP=");
            debugBuf.append((int) (gate * 100.0f));
            debugBuf.append("\n");
        }
        // Most terms below take the form fastTanh(k * (ref - x) / ref), with one multiplier
        // for a positive result and another otherwise. Each ref must therefore be nonzero.
        float coastRaw = curve.slideRate - Math.abs(this.rate.y);
        float coastRange = curve.slideRate;
        // The lift score starts here, rising as |rate.y| shrinks relative to slideRate. With
        // slideRate 2 and |rate.y| 1 the argument is 1.5; a positive result is scaled by 0.6 and
        // any other by 0.7.
        float coastLog = TrackBuffer.fastTanh((coastRaw / coastRange) * 3.0f);
        float coastPenalty = coastLog * (coastLog > 0.0f ? 0.6f : 0.7f);
        float coastTerm = coastPenalty + 0.0f;
        if (debugBuf != null) {
            debugBuf.append("PL_+L=");
            debugBuf.append((int) (coastPenalty * 100.0f));
            debugBuf.append(", ");
        }
        float slopeRaw = curve.edgeDamping - Math.abs(this.gpsAccel);
        float slopeRange = curve.edgeDamping;
        // Same form for |gpsAccel| against edgeDamping, with 0.2 for a positive result and 0.7
        // otherwise.
        float slopeLog = TrackBuffer.fastTanh((slopeRaw / slopeRange) * 2.0f);
        float slopePenalty = slopeLog * (slopeLog > 0.0f ? 0.2f : 0.7f);
        float bigCarveTerm = coastTerm + slopePenalty;
        if (debugBuf != null) {
            debugBuf.append("PL_+A=");
            debugBuf.append((int) (slopePenalty * 100.0f));
            debugBuf.append(", ");
        }
        float carveRate = curve.topCarveSpeed - this.speed;
        float sharpThreshold = curve.topCarveSpeed;
        float carveLog = TrackBuffer.fastTanh((carveRate / sharpThreshold) * 10.0f);
        // A positive result adds nothing, so this term counts only when non-positive, scaled by 3.
        float carvePenalty = carveLog * (carveLog > 0.0f ? 0.0f : 3.0f);
        float sharpTerm = bigCarveTerm + carvePenalty;
        if (debugBuf != null) {
            debugBuf.append("PL_+H=");
            debugBuf.append((int) (carvePenalty * 100.0f));
            debugBuf.append(",\n");
        }
        float pivotSpeed = curve.edgeSpeedAt(this.progress);
        // For a positive pivotSpeed, the -3 factor turns speed above the edge speed at this
        // progress into a positive argument, weighted 0.2; slower speeds are weighted 3.
        float turnLog = TrackBuffer.fastTanh(((pivotSpeed - this.speed) / pivotSpeed) * -3.0f);
        float bigTurnTerm = turnLog * (turnLog > 0.0f ? 0.2f : 3.0f);
        sharpTerm += bigTurnTerm;
        if (debugBuf != null) {
            debugBuf.append("PL_-H=");
            debugBuf.append((int) (bigTurnTerm * 100.0f));
            debugBuf.append(", ");
        }
        // There is no extra factor: progress one sinTinyPositive above smallTurnSin gives an
        // argument of 1.
        float progressLog = TrackBuffer.fastTanh((this.progress - curve.smallTurnSin) / curve.sinTinyPositive);
        float progressTerm = progressLog * (progressLog > 0.0f ? 0.5f : 0.1f);
        sharpTerm += progressTerm;
        if (debugBuf != null) {
            debugBuf.append("PL_-P=");
            debugBuf.append((int) (progressTerm * 100.0f));
            debugBuf.append(", ");
        }
        // The sum of the five lift terms, bounded by clamp.
        plScore = clamp(sharpTerm, curve);
        if (debugBuf != null) {
            debugBuf.append("PL_S=");
            debugBuf.append((int) (plScore * 100.0f));
            debugBuf.append("\n");
        }
        // A positive lift score is taken off the downhill load in proportion to liftPenalty, so
        // the two modes compete; a non-positive one takes nothing.
        float liftDecay = plScore > 0.0f ? -(curve.liftPenalty * plScore) : 0.0f;
        float dgLoad = liftDecay + 0.0f;
        if (debugBuf != null) {
            debugBuf.append("PD_LMD=");
            debugBuf.append((int) (liftDecay * 100.0f));
            debugBuf.append(", ");
        }
        float frictionRaw = curve.friction - Math.abs(this.rate.y);
        float frictionRange = curve.friction;
        // The -5 factor gives a positive argument when |rate.y| is above friction, weighted 0.3;
        // lower values are weighted 0.15.
        float frictionLog = TrackBuffer.fastTanh((frictionRaw / frictionRange) * -5.0f);
        float frictionPenalty = frictionLog * (frictionLog > 0.0f ? 0.3f : 0.15f);
        dgLoad += frictionPenalty;
        if (debugBuf != null) {
            debugBuf.append("PD_-L=");
            debugBuf.append((int) (frictionPenalty * 100.0f));
            debugBuf.append(", ");
        }
        float dragRaw = curve.drag - Math.abs(this.gpsAccel);
        float dragRange = curve.drag;
        // A single weight of 0.2 applies to both signs; |gpsAccel| above drag gives a positive
        // argument.
        float dragPenalty = TrackBuffer.fastTanh((dragRaw / dragRange) * -2.0f) * 0.2f;
        dgLoad += dragPenalty;
        if (debugBuf != null) {
            debugBuf.append("PD_-A=");
            debugBuf.append((int) (100.0f * dragPenalty));
            debugBuf.append(", ");
        }
        float dgSharpSpd = curve.pivotSpeedAt(this.progress);
        // For a positive pivot speed, speed above it at this progress gives a positive argument,
        // weighted 0.4; slower speeds are weighted 3.
        float dgSpeedLog = TrackBuffer.fastTanh(-((dgSharpSpd - this.speed) / dgSharpSpd));
        float dgSpeedPenalty = dgSpeedLog * (dgSpeedLog > 0.0f ? 0.4f : 3.0f);
        dgLoad += dgSpeedPenalty;
        if (debugBuf != null) {
            debugBuf.append("PD_-H=");
            debugBuf.append((int) (100.0f * dgSpeedPenalty));
            debugBuf.append(", ");
        }
        // Progress below sinSmallNegative gives a positive argument, weighted 0.3; otherwise the
        // weight is 0.6.
        float dgProgressLog = TrackBuffer.fastTanh((curve.sinSmallNegative - this.progress) / curve.sinTinyPositive);
        float dgProgressPenalty = dgProgressLog * (dgProgressLog > 0.0f ? 0.3f : 0.6f);
        dgLoad += dgProgressPenalty;
        if (debugBuf != null) {
            debugBuf.append("PD_+P=");
            debugBuf.append((int) (dgProgressPenalty * 100.0f));
            debugBuf.append(", ");
        }
        pdScore = clamp(dgLoad, curve);
        if (debugBuf != null) {
            debugBuf.append("PD_S=");
            debugBuf.append((int) (100.0f * pdScore));
            debugBuf.append("\n");
        }
        float walkDecay = plScore > 0.0f ? -(plScore * 0.0f) : 0.0f;
        float wgLoad = walkDecay + 0.0f;
        if (debugBuf != null) {
            debugBuf.append("PW_LMD=");
            debugBuf.append((int) (walkDecay * 100.0f));
            debugBuf.append(", ");
        }
        float edgeSpd = curve.edgeSpeedAt(this.progress);
        float wgNormSpd = curve.pivotSpeedAt(this.progress);
        // Walk uses the lower of the edge and pivot speeds at this progress. Speeds under it give
        // a positive argument, weighted 0.5; faster speeds are weighted 3.
        if (edgeSpd < wgNormSpd) {
            wgNormSpd = edgeSpd;
        }
        float wgSpeedLog = TrackBuffer.fastTanh(((wgNormSpd - this.speed) / wgNormSpd) * 2.0f);
        float wgSpeedPenalty = wgSpeedLog * (wgSpeedLog > 0.0f ? 0.5f : 3.0f);
        wgLoad += wgSpeedPenalty;
        if (debugBuf != null) {
            debugBuf.append("PW_+H=");
            debugBuf.append((int) (wgSpeedPenalty * 100.0f));
            debugBuf.append(", ");
        }
        // The -2 factor gives a positive argument when speed is above turnRate, weighted 0.5;
        // slower speeds are weighted 3.
        float turnRateLog = TrackBuffer.fastTanh(((curve.turnRate - this.speed) / curve.turnRate) * -2.0f);
        float turnRatePenalty = turnRateLog * (turnRateLog > 0.0f ? 0.5f : 3.0f);
        wgLoad += turnRatePenalty;
        if (debugBuf != null) {
            debugBuf.append("PW_-H=");
            debugBuf.append((int) (turnRatePenalty * 100.0f));
            debugBuf.append(", ");
        }
        pwScore = clamp(wgLoad, curve);
        if (debugBuf != null) {
            debugBuf.append("PW_S=");
            debugBuf.append((int) (pwScore * 100.0f));
            debugBuf.append("\n");
        }
        float holdDecay = plScore > 0.0f ? -(plScore * 0.0f) : 0.0f;
        float hdLoad = holdDecay + 0.0f;
        if (debugBuf != null) {
            debugBuf.append("PH_LMD=");
            debugBuf.append((int) (holdDecay * 100.0f));
            debugBuf.append(", ");
        }
        float carveRatio = curve.carveRate - this.speed;
        float carveRange = curve.carveRate;
        // Speed below carveRate gives a positive argument, weighted 1; at or above it the weight
        // is 3.
        float holdLog = TrackBuffer.fastTanh((carveRatio / carveRange) * 3.0f);
        float holdPenalty = holdLog * (holdLog > 0.0f ? 1.0f : 3.0f);
        hdLoad += holdPenalty;
        if (debugBuf != null) {
            debugBuf.append("PH_+H=");
            debugBuf.append((int) (holdPenalty * 100.0f));
            debugBuf.append(", ");
        }
        phScore = clamp(hdLoad, curve);
        if (debugBuf != null) {
            debugBuf.append("PH_S=");
            debugBuf.append((int) (100.0f * phScore));
            debugBuf.append("\n");
        }
        // Scores are centred on their mean. If the largest distance from the mean exceeds 1, all
        // are scaled so each lies in [-1, 1]. Lift 1.5, downhill -0.5, walk 0 and hold 0 have mean
        // 0.25 and spread 1.25, so scale 0.8 gives 1.0, -0.6, -0.2 and -0.2.
        float mean = (plScore + pdScore + pwScore + phScore) * 0.25f;
        float lowest = plScore > pdScore ? pdScore : plScore;
        if (lowest > pwScore) {
            lowest = pwScore;
        }
        if (lowest > phScore) {
            lowest = phScore;
        }
        float highest = plScore < pdScore ? pdScore : plScore;
        if (highest < pwScore) {
            highest = pwScore;
        }
        float aboveMean = (highest < phScore ? phScore : highest) - mean;
        float spread = mean - lowest;
        if (aboveMean > spread) {
            spread = aboveMean;
        }
        float scale = spread > 1.0f ? 1.0f / spread : 1.0f;
        float plNorm = (plScore - mean) * scale * gate;
        float pdNorm = (pdScore - mean) * scale * gate;
        float pwNorm = (pwScore - mean) * scale * gate;
        float phNorm = (phScore - mean) * scale * gate;
        if (debugBuf != null) {
            debugBuf.append("PL_N=");
            debugBuf.append((int) (plNorm * 100.0f));
            debugBuf.append(", ");
            debugBuf.append("PD_N=");
            debugBuf.append((int) (pdNorm * 100.0f));
            debugBuf.append(", ");
            debugBuf.append("PW_N=");
            debugBuf.append((int) (pwNorm * 100.0f));
            debugBuf.append(", ");
            debugBuf.append("PH_N=");
            debugBuf.append((int) (100.0f * phNorm));
            debugBuf.append("\n");
        }
        // Stored in modeNames order: lift at 2, downhill at 3, walk at 1, hold at 0.
        this.rawWeights[2] = plNorm;
        this.rawWeights[3] = pdNorm;
        this.rawWeights[1] = pwNorm;
        this.rawWeights[0] = phNorm;
        if (prev != null) {
            // Trapezoidal step: the mean of this and the previous raw score, times 0.001, minStep
            // and the time gap. Raw scores 1.0 and 0.6 with minStep 1 over 1000 ms add 0.8 to the
            // previous weight before normalizing.
            dt = this.time - prev.time;
            for (int i = 0; i < 4; i++) {
                this.weights[i] = prev.weights[i] + ((this.rawWeights[i] + prev.rawWeights[i]) * 5.0E-4f * curve.minStep * dt);
            }
        } else {
            // With no earlier sample, weights grow from a uniform 0.25 over elapsed, and dt equals
            // elapsed, so the load factor below keeps its full value.
            for (int i2 = 0; i2 < 4; i2++) {
                this.weights[i2] = (this.rawWeights[i2] * 0.001f * curve.minStep * elapsed) + 0.25f;
            }
            dt = elapsed;
        }
        normalizeWeights();
        if (debugBuf != null) {
            float plWeight = this.weights[2];
            debugBuf.append("PL_I=");
            debugBuf.append((int) (100.0f * plWeight));
            debugBuf.append(", ");
            float pdWeight = this.weights[3];
            debugBuf.append("PD_I=");
            debugBuf.append((int) (100.0f * pdWeight));
            debugBuf.append(", ");
            float pwWeight = this.weights[1];
            debugBuf.append("PW_I=");
            debugBuf.append((int) (100.0f * pwWeight));
            debugBuf.append(", ");
            float phWeight = this.weights[0];
            debugBuf.append("PH_I=");
            debugBuf.append((int) (100.0f * phWeight));
            debugBuf.append("\n");
        }
        // Maps |cross| from distanceStep..maxDistance onto 1..0, clamped to [0, 1]. For example,
        // maxDistance 10, distanceStep 2 and cross 6 give 0.5. elapsed / dt is float division, so
        // equal sample times give infinity or NaN.
        loadFactor = (curve.maxDistance - Math.abs(this.cross)) / (curve.maxDistance - curve.distanceStep);
        loadFactor = !(loadFactor < 0.0f) ? loadFactor : 0.0f;
        loadFactor = loadFactor > 1.0f ? 1.0f : loadFactor;
        loadFactor *= ((float) elapsed) / dt;
        // Finds the largest integrated weight and the largest of this call's raw scores; the
        // strict comparison keeps the lowest index on a tie.
        maxLoadIndex = 0;
        maxRIndex = 0;
        for (int i3 = 0; i3 < 4; i3++) {
            if (this.weights[i3] > this.weights[maxLoadIndex]) {
                maxLoadIndex = i3;
            }
            if (this.rawWeights[i3] > this.rawWeights[maxRIndex]) {
                maxRIndex = i3;
            }
        }

        return gate;
    }

    /**
     * Zero until evaluate has run.
     */
    public final int getMaxLoadIndex() {
        return maxLoadIndex;
    }

    public final void setLabel(String text) {
        label = text;
    }


    public final int getMaxRIndex() {
        return maxRIndex;
    }

    public final String getLabel() {
        return label;
    }
}
