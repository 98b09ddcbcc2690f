/*
 * Holds tuning values for motion with their defaults, and maps an input measured against sine
 * values to a speed through two clamped straight lines. The slopes are computed once in the
 * constructor from the edge and pivot bounds. Changing public minEdgeSpeed or pivotFloor later
 * therefore moves the clamp bound but not the slope.
 */
package pellera.skiapp.motion;

public final class SpeedCurve {
    public float accelerationLimit;
    public long durationMillis;
    public float topSpeed;
    public long repeatCount;
    public float minStep;
    public float startSpeed;
    public float initialSpeed;
    public float topCarveSpeed;
    public float minEdgeSpeed;
    private float maxEdgeSpeed;
    private float edgeSin;
    public float slideRate;
    public float edgeDamping;
    public float smallTurnSin;
    public float pivotFloor;
    private float pivotTop;
    private float pivotSin;
    public float sinSmallNegative;
    public float sinTinyPositive;
    public float friction;
    public float drag;
    public float offset;
    public float liftPenalty;
    public float turnRate;
    public float lateralOffset;
    public float carveRate;
    public float drift;
    public float maxDistance;
    public float distanceStep;
    public float heightOffset;
    private float edgeSlope;
    private float pivotSlope;

    /**
     * The angles are in radians, where 0.0174533 is one degree, so these hold as floats the sines
     * of 1, ±1.5 and ±10 degrees.
     */
    private static final float sinOneDegree = (float) Math.sin(0.017453279346227646);
    private static final float sinOneAndHalfDegrees = (float) Math.sin(0.02617991901934147);
    private static final float sinTenDegrees = (float) Math.sin(0.17453280091285706);
    private static final float sinNegOneAndHalfDegrees = (float) Math.sin(-0.02617991901934147);
    private static final float sinNegTenDegrees = (float) Math.sin(-0.17453280091285706);

    public SpeedCurve() {
        this.durationMillis = 3000L;
        this.initialSpeed = 0.0f;
        this.topSpeed = 5.0f;
        this.startSpeed = 1.0f;
        this.topCarveSpeed = 13.888889f;
        this.minEdgeSpeed = 1.1111112f;
        this.maxEdgeSpeed = 3.3333335f;
        this.edgeSin = sinTenDegrees;
        this.accelerationLimit = 0.0f;
        this.repeatCount = 2L;
        this.minStep = 0.25f;
        this.slideRate = 0.25f;
        this.edgeDamping = 0.1f;
        this.smallTurnSin = sinOneAndHalfDegrees;
        this.pivotFloor = 2.2222223f;
        this.pivotTop = 2.2222223f;
        this.pivotSin = sinNegTenDegrees;
        this.sinSmallNegative = sinNegOneAndHalfDegrees;
        this.sinTinyPositive = sinOneDegree;
        this.friction = 0.15f;
        this.drag = 0.060000002f;
        this.offset = 0.0f;
        this.turnRate = 0.1388889f;
        this.lateralOffset = 0.0f;
        this.carveRate = 0.1388889f;
        this.drift = 0.0f;
        this.maxDistance = 40.0f;
        this.distanceStep = 10.0f;
        this.heightOffset = 2.5f;
        // Chosen so that edge speed is maxEdgeSpeed at input 0 and falls to minEdgeSpeed at input
        // sin 10°: (1.1111112 - 3.3333335) / 0.17365 ≈ -12.8 per unit.
        this.edgeSlope = (this.minEdgeSpeed - this.maxEdgeSpeed) / this.edgeSin;
        // With the defaults pivotFloor equals pivotTop, so this slope is 0 and pivotSpeedAt
        // returns 2.2222223 for any finite input.
        this.pivotSlope = (this.pivotFloor - this.pivotTop) / this.pivotSin;
    }

    // Linear in the input, clamped to [minEdgeSpeed, maxEdgeSpeed].
    public final float edgeSpeedAt(float input) {
        // Example with the defaults: input 0.0868, half of sin 10°, gives 3.3333 - 12.8 × 0.0868 ≈
        // 2.2222. A negative input lands above maxEdgeSpeed and is clamped to it, and inputs
        // beyond sin 10° clamp to minEdgeSpeed.
        float speed = this.maxEdgeSpeed + input * this.edgeSlope;
        if (speed > this.maxEdgeSpeed) {
            speed = this.maxEdgeSpeed;
        }
        if (speed < this.minEdgeSpeed) {
            speed = this.minEdgeSpeed;
        }
        return speed;
    }

    // Linear in the input, clamped to [pivotFloor, pivotTop].
    public final float pivotSpeedAt(float input) {
        // The upper bound is applied first, as in edgeSpeedAt, so if pivotFloor is raised above
        // pivotTop the result is pivotFloor.
        float speed = this.pivotTop + input * this.pivotSlope;
        if (speed > this.pivotTop) {
            speed = this.pivotTop;
        }
        if (speed < this.pivotFloor) {
            speed = this.pivotFloor;
        }
        return speed;
    }
}
