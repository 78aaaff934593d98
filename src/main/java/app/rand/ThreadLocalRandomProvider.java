package app.rand;

import checks.Checks;

import randombase.RandomProvider;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/** Threadlocal pseudo-random number provider. */
public final class ThreadLocalRandomProvider extends RandomProvider
{
	/**
	 * Returns the current thread's ThreadLocalRandom.
	 *
	 * @return The Random object.
	 */
	@Override
	public Random createRandom()
	{
        // Each call returns the calling thread's own instance, so the returned Random must not be
        // handed to other threads.
        ThreadLocalRandom tlr = ThreadLocalRandom.current();
        Checks.checkNotNull(tlr, "current(...)");
		return tlr;
	}
}
