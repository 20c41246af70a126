package com.lab.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lab.web.activity.MainMultiActivity;
import com.lab.web.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchSmokeTest extends StandInTest {
	@Test
	public void launch() {
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		idleUntil(() -> shadowOf(w).getNextStartedActivity() != null || w.isFinishing());
		Intent next = shadowOf(w).peekNextStartedActivity();
		System.out.println("next: " + next);
		MainMultiActivity m = Robolectric.buildActivity(MainMultiActivity.class, next).setup().get();
		assertNotNull(m);
	}
}
