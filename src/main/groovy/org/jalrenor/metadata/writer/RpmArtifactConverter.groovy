/*
 * Converts a list of RPM artifacts into metadata by submitting one extraction task per artifact to
 * the executor taken from the writer context. It then blocks until every submitted task has
 * finished or three hours pass. Results go into a synchronized list, so their order follows
 * completion rather than input order.
 */
package org.jalrenor.metadata.writer

import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

import org.jalrenor.metadata.api.PackageMetadataExtractor
import org.jalrenor.metadata.api.RepoMetadataWriterContext
import org.jalrenor.metadata.extractor.api.RpmArtifact
import org.jalrenor.metadata.extractor.model.RpmMetadata
import org.jalrenor.repomd.AbstractConcurrentExecutor
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Wraps the conversion of {@link RpmArtifact} into {@link RpmMetadata}
 */
class RpmArtifactConverter extends AbstractConcurrentExecutor {
    private static final Logger log = LoggerFactory.getLogger('org.jalrenor.metadata.writer.RpmArtifactConverter')
    PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor

    RpmArtifactConverter(PackageMetadataExtractor<RpmMetadata, RpmArtifact> extractor, RepoMetadataWriterContext context) {
        super(context.getExecutorService())
        this.extractor = extractor
    }

    /**
     * Null or empty input returns an empty list without using the executor. Otherwise the result
     * can hold fewer entries than the input when an extraction throws; a rejected submission is
     * rethrown.
     */
    List<RpmMetadata> convert(List<RpmArtifact> artifacts) {
        if (artifacts == null || artifacts.isEmpty()) {
            return new ArrayList<RpmMetadata>(0)
        }
        log.trace("Converting chunk of size: " + artifacts.size())
        // Synchronized because worker threads append to it concurrently.
        List<RpmMetadata> packageMetadataList = Collections.synchronizedList(new ArrayList<RpmMetadata>(artifacts.size()))
        try {
            CountDownLatch latch = new CountDownLatch(artifacts.size())
            try {
                artifacts.each { artifact ->
                    threadPool.submit(new Runnable() {
                        @Override
                        void run() {
                            try {
                                packageMetadataList.add(extractor.extract(artifact))
                            } finally {
                                // Counting down in finally releases the caller even when
                                // extraction throws. For example, with three artifacts the latch
                                // starts at 3, and the caller resumes once all three tasks end.
                                latch.countDown()
                            }
                        }
                    })
                }
            } catch (RejectedExecutionException e) {
                // Rejection stops the remaining submissions; it is rethrown, as the latch would
                // otherwise wait for tasks that were never submitted.
                log.error("RpmArtifacts conversion has failed due to exhausted tasks queue")
                throw e
            }

            latch.await(3, TimeUnit.HOURS)
        } catch (Exception ex) {
            log.error("RpmArtifacts conversion has failed due to $ex.message")
            throw ex
        }
        return packageMetadataList
    }
}
