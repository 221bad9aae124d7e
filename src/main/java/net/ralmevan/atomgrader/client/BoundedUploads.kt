/*
 * Runs upload jobs on a pool of limit threads, retrying a job only when it fails with an
 * IOException or an ApiException of status 429 or at least 500, waiting 250, 500, 1000 ms and so
 * on between attempts. Every job that ends, succeeded or not, bumps a shared completed count
 * passed to onProgress from its pool thread, and the call blocks on each Future in turn.
 */
package net.ralmevan.atomgrader.client

import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

// Returns the number of jobs that still failed after all attempts.
fun runBoundedUploads(
    jobs: List<() -> Unit>,
    limit: Int = 3,
    maxAttempts: Int = 3,
    onProgress: (Int, Int) -> Unit = { _, _ -> },
    sleep: (Long) -> Unit = Thread::sleep,
): Int {
    require(limit > 0 && maxAttempts > 0)
    val completed = AtomicInteger()
    val failed = AtomicInteger()
    val pool = Executors.newFixedThreadPool(limit)
    try {
        jobs.map { job ->
            pool.submit {
                run attempts@{
                    for (attempt in 1..maxAttempts) {
                        try {
                            job()
                            return@attempts
                        } catch (caught: InterruptedException) {
                            // The interrupt flag is restored and the exception rethrown, so the
                            // matching get below throws ExecutionException and finally shuts the
                            // pool down.
                            Thread.currentThread().interrupt()
                            throw caught
                        } catch (error: Exception) {
                            val retryable = error is IOException ||
                                (error is ApiException && (error.status == 429 || error.status >= 500))
                            if (!retryable || attempt == maxAttempts) break
                            sleep(250L shl (attempt - 1))
                        }
                    }
                    failed.incrementAndGet()
                }
                onProgress(completed.incrementAndGet(), jobs.size)
            }
        }.forEach(Future<*>::get)
        return failed.get()
    } finally {
        pool.shutdownNow()
    }
}
