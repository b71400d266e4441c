/*
 * Robolectric tests of the tasks package. TaskCompletionSource completes a Task once. Listeners
 * and continuations run on the Executor they are given, and Tasks offers call, whenAll and a timed
 * await. done() and canceled() build tasks that are already finished. Work on the main-thread
 * executor runs only once Robolectric's main Looper is idled.
 */
package tasks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
	/**
	 * Runs each Runnable at once on the calling thread, so a listener or continuation given a
	 * finished task has already run when the add call returns, and the assertions after it need no
	 * waiting.
	 */
	private static final Executor DIRECT = Runnable::run;

	private static Task done(Object result) {
		TaskCompletionSource source = new TaskCompletionSource();
		source.setResult(result);
		return source.getTask();
	}

	/**
	 * Throwing CancellationException in an onSuccessTask continuation gives a canceled task, as
	 * the isCanceled check at 180 and the cancel listener at 177 show.
	 */
	private static Task canceled() {
		return done(1).onSuccessTask(DIRECT, r -> { throw new CancellationException(); });
	}

	/**
	 * The five-second limit makes a task that never completes fail the test with TimeoutException
	 * instead of hanging it.
	 */
	private static Object await(Task task) throws Exception {
		return Tasks.await(task, 5, TimeUnit.SECONDS);
	}

	@Test
	public void listenersRunOnTheirExecutorForTheirOutcome() {
		List<String> seen = new ArrayList<>();
		TaskCompletionSource source = new TaskCompletionSource();
		source.getTask().addOnSuccessListener(Tasks.mainThreadExecutor, r -> seen.add("ok " + r))
			.addOnFailureListener(DIRECT, e -> seen.add("fail"));
		source.setResult(1);
		// The success listener was posted to the main Looper, which has not run yet, and the
		// failure listener is not called for a success.
		assertTrue(seen.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("ok 1"), seen);

		TaskCompletionSource failing = new TaskCompletionSource();
		failing.setException(new IOException("io"));
		// A listener added after the task failed still runs at once, and only the failure listener
		// fires, not the cancel listener.
		failing.getTask().addOnFailureListener(DIRECT, e -> seen.add("fail " + e.getMessage()))
			.addOnCanceledListener(DIRECT, () -> seen.add("cancel"));
		// A canceled task calls only its canceled listener, so seen ends with one "cancel" and no
		// extra "fail".
		canceled().addOnCanceledListener(DIRECT, () -> seen.add("cancel"))
			.addOnFailureListener(DIRECT, e -> seen.add("fail"));
		assertEquals(List.of("ok 1", "fail io", "cancel"), seen);
		// A canceled task passed through continueWith gives a canceled task, even with a
		// continuation that throws.
		assertTrue(canceled().continueWith(DIRECT, t -> { throw new AssertionError(); }).isCanceled());
	}

	@Test
	public void continuationsChainAndUnwrapFailures() throws Exception {
		TaskCompletionSource source = new TaskCompletionSource();
		// Traced: 21 is doubled to 42 by continueWith, continueOn returns a Task whose result
		// "42!" is unwrapped, and onSuccessTask wraps it as "<42!>". The chain is built before the
		// source completes, so it all runs at 190 on DIRECT.
		Task chained = source.getTask()
			.continueWith(DIRECT, t -> (Integer) t.getResult() * 2)
			.continueOn(DIRECT, t -> Tasks.call(DIRECT, () -> t.getResult() + "!"))
			.onSuccessTask(DIRECT, r -> done("<" + r + ">"));
		source.setResult(21);
		assertEquals("<42!>", await(chained));

		IOException io = new IOException("io");
		// A ContinuationException thrown in a continuation is unwrapped: the task's exception is
		// its cause itself, the same IOException object.
		Task failed = done(1).continueWith(DIRECT, t -> { throw new ContinuationException(io); });
		assertSame(io, failed.getException());
		// onSuccessTask on a failed task skips its continuation and passes on the same exception.
		assertSame(io, failed.onSuccessTask(DIRECT, r -> { throw new AssertionError(); }).getException());
		assertSame(io, done(1).continueOn(DIRECT, t -> { throw new ContinuationException(io); }).getException());

		// A continuation that returns null where a Task is expected fails the resulting task with
		// NullPointerException, for onSuccessTask and continueOn alike.
		assertTrue(done(1).onSuccessTask(DIRECT, r -> null).getException() instanceof NullPointerException);
		assertTrue(done(1).continueOn(DIRECT, t -> null).getException() instanceof NullPointerException);
	}

	@Test
	public void completesOnlyOnce() {
		TaskCompletionSource source = new TaskCompletionSource();
		// The first completion wins: trySetException then returns false, and the result stays 42.
		assertTrue(source.trySetResult(42));
		assertFalse(source.trySetException(new IOException()));
		try {
			// setResult on a completed source throws DuplicateTaskCompletionException, whose
			// message names the outcome already held.
			source.setResult(1);
			fail();
		} catch (DuplicateTaskCompletionException e) {
			assertEquals("Complete with: result 42", e.getMessage());
		}
		IOException io = new IOException();
		source = new TaskCompletionSource();
		source.setException(io);
		try {
			// When the source already failed, the duplicate exception carries the first failure as
			// its cause.
			source.setException(new IOException());
			fail();
		} catch (DuplicateTaskCompletionException e) {
			assertSame(io, e.getCause());
		}
	}

	@Test
	public void whenAllAndAwait() throws Exception {
		TaskCompletionSource a = new TaskCompletionSource();
		// whenAll stays incomplete while any task is pending, here the source a, whatever the
		// background call does.
		Task all = Tasks.whenAll(a.getTask(), Tasks.call(Tasks.backgroundExecutor, () -> 2));
		assertFalse(all.isComplete());
		a.setResult(1);
		// A successful whenAll has a null result.
		assertNull(await(all));

		// Tasks.call on DIRECT runs the callable at once, and its checked exception becomes the
		// task's failure.
		Task failing = Tasks.call(DIRECT, () -> { throw new IOException("io"); });
		try {
			// A failure outweighs a cancellation: await throws ExecutionException whose cause
			// reports 1 of 3 tasks failed, counting only the IOException and not the canceled
			// task, and holds that IOException as its own cause.
			await(Tasks.whenAll(canceled(), failing, done(3)));
			fail();
		} catch (ExecutionException e) {
			assertEquals("1 out of 3 underlying tasks failed", e.getCause().getMessage());
			assertEquals("io", e.getCause().getCause().getMessage());
		}
		try {
			// With a canceled task and no failure, await throws CancellationException itself
			// rather than an ExecutionException.
			await(Tasks.whenAll(canceled(), done(3)));
			fail();
		} catch (CancellationException expected) {
		}
		try {
			// A task that never completes makes await throw TimeoutException after 10 ms.
			Tasks.await(new TaskCompletionSource().getTask(), 10, TimeUnit.MILLISECONDS);
			fail();
		} catch (TimeoutException expected) {
		}
	}
}
