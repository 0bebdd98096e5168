package com.quarevik.entity;

/**
 * Side-effect-free math for the snow drake's ultimate, kept apart so it can be tested on its own.
 */
public final class SnowDrakeUltMath {
	private SnowDrakeUltMath() {
	}

	public record RingPoint(double forward, double right, double tangentForward, double tangentRight) {
	}

	/**
	 * Exactly {@code n} points spaced at equal arc length around an ellipse with semi-axes
	 * {@code a} (forward) and {@code b} (right), shifted back by {@code cx}, plus the unit tangent
	 * at each point, all in the local frame of {@link SnowDrakeTactics#local}.
	 */
	public static RingPoint[] ellipseRing(int n, double a, double b, double cx) {
		int res = 4096;
		double[] arc = new double[res + 1];
		for (int i = 1; i <= res; i++) {
			double t0 = Math.TAU * (i - 1) / res;
			double t1 = Math.TAU * i / res;
			arc[i] = arc[i - 1] + Math.hypot(a * (Math.cos(t1) - Math.cos(t0)), b * (Math.sin(t1) - Math.sin(t0)));
		}
		double total = arc[res];
		RingPoint[] out = new RingPoint[n];
		int j = 0;
		for (int k = 0; k < n; k++) {
			double want = total * k / n;
			while (j < res && arc[j + 1] < want) {
				j++;
			}
			double u = arc[j + 1] - arc[j] < 1.0e-12 ? 0.0 : (want - arc[j]) / (arc[j + 1] - arc[j]);
			double t = Math.TAU * (j + u) / res;
			double tf = -a * Math.sin(t);
			double tr = b * Math.cos(t);
			double len = Math.hypot(tf, tr);
			out[k] = new RingPoint(a * Math.cos(t) - cx, b * Math.sin(t), tf / len, tr / len);
		}
		return out;
	}

	/**
	 * The rise order as a permutation of {@code 0..n-1}: index 0 first, then outward in mirror
	 * pairs {@code k, n-k}.
	 */
	public static int[] riseOrder(int n) {
		int[] out = new int[n];
		out[0] = 0;
		int at = 1;
		for (int k = 1; at < n; k++) {
			out[at++] = k;
			// the middle index of an even ring is its own mirror: don't lay it twice
			if (at < n && n - k != k) {
				out[at++] = n - k;
			}
		}
		return out;
	}

	/** A sampled projectile flight: each tick moves, then applies gravity and drag. */
	public static final class Fall {
		public static final double GRAVITY = 0.08;
		public static final double DRAG_Y = 0.98;
		public static final double DRAG_XZ = 0.91;

		private final double[] xs;
		private final double[] ys;
		private final double[] zs;

		public Fall(double x, double y, double z, double vx, double vy, double vz, int ticks) {
			int n = Math.max(1, ticks) + 1;
			xs = new double[n];
			ys = new double[n];
			zs = new double[n];
			for (int i = 0; i < n; i++) {
				xs[i] = x;
				ys[i] = y;
				zs[i] = z;
				x += vx;
				y += vy;
				z += vz;
				vy = (vy - GRAVITY) * DRAG_Y;
				vx *= DRAG_XZ;
				vz *= DRAG_XZ;
			}
		}

		/** Whole ticks the sampled flight covers. */
		public int ticks() {
			return xs.length - 1;
		}

		/** Position at a fractional flight time, linearly interpolated between whole ticks. */
		public double[] at(double tau) {
			double t = Math.clamp(tau, 0, xs.length - 1);
			int i = (int) Math.floor(t);
			if (i >= xs.length - 1) {
				return new double[]{xs[xs.length - 1], ys[ys.length - 1], zs[zs.length - 1]};
			}
			double u = t - i;
			return new double[]{xs[i] + (xs[i + 1] - xs[i]) * u, ys[i] + (ys[i + 1] - ys[i]) * u,
					zs[i] + (zs[i + 1] - zs[i]) * u};
		}

		public double y(double tau) {
			return at(tau)[1];
		}
	}

	/**
	 * Searches 121 rates across {@code [lo, hi]} for the one whose landing time
	 * {@code lead + gather / rate + after} puts the fall's height closest to {@code want}.
	 *
	 * @return {@code {rate, heightError, landingTime}}
	 */
	public static double[] meetRate(Fall fall, double lead, double gather, double after,
									double want, double lo, double hi) {
		double best = lo;
		double err = Double.MAX_VALUE;
		int steps = 120;
		for (int i = 0; i <= steps; i++) {
			double rate = lo + (hi - lo) * i / steps;
			double landing = lead + gather / rate + after;
			double e = Math.abs(fall.y(landing) - want);
			// STRICT improvement only — range order decides exact ties (lo first)
			if (e < err - 1.0e-12) {
				err = e;
				best = rate;
			}
		}
		return new double[]{best, err, lead + gather / best + after};
	}

	/** Age on a clock that runs normally until {@code from}, then at {@code rate}×. */
	public static double after(double age, double from, double rate) {
		return age <= from ? age : from + (age - from) * rate;
	}

	/** Launch speed within {@code [lo, hi]} that rises {@code rise} by time {@code ticks}, found by bisection through {@link Fall}. */
	public static double launchFor(double rise, double ticks, double lo, double hi) {
		if (new Fall(0, 0, 0, 0, hi, 0, (int) Math.ceil(ticks) + 1).y(ticks) < rise) {
			return hi; // unreachable even at hi
		}
		if (new Fall(0, 0, 0, 0, lo, 0, (int) Math.ceil(ticks) + 1).y(ticks) > rise) {
			return lo;
		}
		for (int i = 0; i < 40; i++) {
			double m = (lo + hi) / 2;
			if (new Fall(0, 0, 0, 0, m, 0, (int) Math.ceil(ticks) + 1).y(ticks) < rise) {
				lo = m;
			} else {
				hi = m;
			}
		}
		return (lo + hi) / 2;
	}

	/**
	 * Warped age: runs at {@code rate}× until it has covered {@code gather}, then at normal speed.
	 * Non-positive ages or rates pass through unchanged.
	 */
	public static double warp(double age, double rate, double gather) {
		if (age <= 0.0 || rate <= 0.0) {
			return age;
		}
		double g = gather / rate;
		return age < g ? age * rate : age - g + gather;
	}

	/**
	 * Distance from {@code (bx, bz)} along the unit {@code (ux, uz)} to the circle of radius
	 * {@code r} about {@code (cx, cz)}, leaving it from inside; 0 if the start is not inside.
	 */
	public static double rayToRadius(double bx, double bz, double ux, double uz,
									 double cx, double cz, double r) {
		double dx = bx - cx;
		double dz = bz - cz;
		double q = dx * dx + dz * dz - r * r;
		if (q >= 0.0) {
			return 0.0;
		}
		double p = ux * dx + uz * dz;
		return -p + Math.sqrt(p * p - q);
	}

	/** Carry ticks for a distance: 4 plus 1.2 per block, rounded and clamped to 5..16. */
	public static int carryTicks(double distance) {
		return Math.clamp((int) Math.round(4 + 1.2 * distance), 5, 16);
	}

	/** Eased-out share of a carry done after {@code k} of {@code n} ticks. */
	public static double carryShare(int k, int n) {
		double u = Math.clamp((double) k / Math.max(1, n), 0, 1);
		double s = 1 - u;
		return 1 - Math.pow(s, 2.2);
	}

	/** Height along a carry: linear from {@code y0} to {@code y1}, plus the scaled lift. */
	public static double arcY(double y0, double y1, double u, double lift, double apexScale) {
		return y0 + (y1 - y0) * Math.clamp(u, 0, 1) + lift * apexScale;
	}

	/** Scale that brings a clip's top to an apex of 3.1, rising to 3.6 as {@code k} goes from 1 to 1.45. */
	public static double apexScale(double k, double clipTop) {
		double top = 3.1 + 0.5 * Math.clamp((k - 1) / 0.45, 0, 1);
		return top / Math.max(0.5, clipTop);
	}
}
