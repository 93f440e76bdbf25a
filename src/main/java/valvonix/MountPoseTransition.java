/*
 * Drives a mount skeleton through an AnimationState with a 0.18 s default mix. When the target
 * animation changes, it remembers each bone's last scale. Scale axes whose sign would flip are
 * then interpolated linearly from that snapshot toward the new animation's values. This avoids a
 * sudden mirror. apply must be called once per render frame; later calls in the same frame are
 * ignored.
 */
package valvonix;

import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;

/** Blends bone scale whose sign flips when switching between mount animations. */
final class MountPoseTransition {
	static final float MIX_SECONDS = 0.18f;

	private final AnimationState state;
	/**
	 * Holds an x,y pair per bone, so index 2i is bone i's scale X.
	 */
	private final float[] lastScale, fromScale;
	/**
	 * A second skeleton used only to sample the target animation without mixing.
	 */
	private final Skeleton targetPose;
	private int frame = Integer.MIN_VALUE;
	private boolean started, transitioning;
	private float lastTime;

	MountPoseTransition(SkeletonData data) {
		AnimationStateData stateData = new AnimationStateData(data);
		stateData.setDefaultMix(MIX_SECONDS);
		state = new AnimationState(stateData);
		lastScale = new float[data.getBones().size * 2];
		fromScale = new float[lastScale.length];
		targetPose = new Skeleton(data);
	}

	void apply(Skeleton skeleton, String target, float motionTime, float timeScale, int renderFrame) {
		if (started && frame == renderFrame)
			return;
		if (!started) {
			state.setAnimation(0, target, true);
			lastTime = motionTime;
			started = true;
			frame = renderFrame;
		} else {
			// Elapsed time is clamped to 0 to 0.1 s, so a long pause cannot skip the mix.
			float elapsed = Math.max(0f, Math.min(0.1f, motionTime - lastTime));
			lastTime = motionTime;
			frame = renderFrame;
			state.update(elapsed * timeScale);
			AnimationState.TrackEntry current = state.getCurrent(0);
			if (current == null || !current.getAnimation().getName().equals(target)) {
				// Snapshots last frame's final scales as the start of the sign-flip blend.
				System.arraycopy(lastScale, 0, fromScale, 0, lastScale.length);
				state.setAnimation(0, target, true);
				transitioning = true;
			}
		}
		// Resetting to setup pose first stops keys left over from the previous animation from
		// persisting.
		skeleton.setToSetupPose();
		state.apply(skeleton);
		if (transitioning) {
			AnimationState.TrackEntry current = state.getCurrent(0);
			// Mix progress: for example, mix time 0.09 of 0.18 gives 0.5, and zero duration
			// finishes at once.
			float fraction = current.getMixDuration() > 0.0f
					? Math.min(1.0f, current.getMixTime() / current.getMixDuration()) : 1.0f;
			targetPose.setToSetupPose();
			// Samples the target animation alone at full weight to learn each bone's end scale.
			current.getAnimation().apply(targetPose, 0.0f, current.getTrackTime(), true, null, 1.0f,
					Animation.MixBlend.replace, Animation.MixDirection.in);
			for (int i = 0; i < skeleton.getBones().size; i++) {
				Bone bone = skeleton.getBones().get(i), end = targetPose.getBones().get(i);
				// Only axes whose start and end scales differ in sign, or touch zero, are
				// overridden: from 1 to -1 at fraction 0.5 gives 0.
				if (fromScale[i * 2] * end.getScaleX() <= 0.0f)
					bone.setScaleX(fromScale[i * 2] + (end.getScaleX() - fromScale[i * 2]) * fraction);
				if (fromScale[i * 2 + 1] * end.getScaleY() <= 0.0f)
					bone.setScaleY(fromScale[i * 2 + 1] + (end.getScaleY() - fromScale[i * 2 + 1]) * fraction);
			}
			if (fraction >= 1.0f)
				transitioning = false;
		}
		// Records the final applied scales, including overrides, for the next transition snapshot.
		for (int i = 0; i < skeleton.getBones().size; i++) {
			Bone bone = skeleton.getBones().get(i);
			lastScale[i * 2] = bone.getScaleX();
			lastScale[i * 2 + 1] = bone.getScaleY();
		}
	}
}
