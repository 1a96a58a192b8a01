package org.taldavik.modules.seqcore.re;

import java.util.EventListener;
import java.util.EventObject;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.molbio.RestrictionMapper;
import org.biojava.bio.seq.Sequence;
import org.openide.util.RequestProcessor;

/** Utility class for annotating restriction enzyme sites to the sequence.
 *
 */
public class REMapper {

    private Sequence sequence;
    private MapperListener listener;
    /**
     * Only the two PRIORITY constants are accepted. setPriority ignores any other value and keeps
     * the previous priority.
     */
    private int priority = PRIORITY_NORMAL;
    /**
     To be used in <CODE>mappingDone()</CODE> method if sites should be
     <EM>all</EM> restriction sites from searched set.
     */
    public static final int ALL_SITES = 1;
    /**
     To be used in <CODE>mappingDone()</CODE> method if sites should be only
     <EM>unique</EM> restriction sites from searched set.
     */
    public static final int UNIQUE_SITES = 3;
    /**
     To be used in <CODE>mappingDone()</CODE> method if sites should be only
     <EM>absent</EM> restriction sites from searched set.
     */
    public static final int ABSENT_SITES = 4;
    /**
     To be used in <CODE>mappingDone()</CODE> method if sites should be
     generated how much every site is found in the template.
     */
    public static final int SITE_USAGE = 5;
    /**
     To be used in <CODE>mappingDone()</CODE> method if sites should be
     generated as find out sites for digestion reaction.
     */
    public static final int DIGESTION_REPORT = 6;
    /**
     * Max number of restriction enzymes
     */
    public static final int MAX_RE_DIGESTION = 4;
    /** Priority of request processor for background work, <EM>e.g.</EM>
     * automatic update of sites when sequence or restriction enzymes content
     * is changed.
     */
    public static final int PRIORITY_BACKGROUND = 1;
    /** Priority of request processor for normal work, <EM>e.g.</EM>
     * mapping of restriction entymes when a button is pressed.
     */
    public static final int PRIORITY_NORMAL = 2;
    private static RequestProcessor processor;


    /**
     * Prohibits default instance.
     */
    private REMapper() {
    }

    /**
     * Create renzyme mapper for concrete sequence and register this listener
     */
    public REMapper(Sequence sequence, MapperListener listener) {
        this.sequence = sequence;
        this.listener = listener;
    }

    /**
     Set priority in processor queue
     @param   priority
     */
    public void setPriority(int priority) {
        if (priority == PRIORITY_BACKGROUND) {
            this.priority = PRIORITY_BACKGROUND;
        } else if (priority == PRIORITY_NORMAL) {
            this.priority = PRIORITY_NORMAL;
        }
    }

    /**
     * Each map method snapshots the manager's currently selected enzymes at the time of the call,
     * not when the task runs.
     */
    public void mapAllSites() {
        RestrictionEnzyme[] selectedREs = (RestrictionEnzyme[])
                DefaultRestrictionManager.getDefault().
                getSelectedRestrictionEnzymes().toArray(new RestrictionEnzyme[0]);

        enqueue(new MappingTask(selectedREs, ALL_SITES));
    }

    public void mapUniqueSites() {
        RestrictionEnzyme[] selectedREs = (RestrictionEnzyme[])
                DefaultRestrictionManager.getDefault().
                getSelectedRestrictionEnzymes().toArray(new RestrictionEnzyme[0]);

        enqueue(new MappingTask(selectedREs, UNIQUE_SITES));
    }

    public void mapAbsentSites() {
        RestrictionEnzyme[] selectedREs = (RestrictionEnzyme[])
                DefaultRestrictionManager.getDefault().
                getSelectedRestrictionEnzymes().toArray(new RestrictionEnzyme[0]);

        enqueue(new MappingTask(selectedREs, ABSENT_SITES));
    }

    public void requestSiteUsage() {
        RestrictionEnzyme[] selectedREs = (RestrictionEnzyme[])
                DefaultRestrictionManager.getDefault().
                getSelectedRestrictionEnzymes().toArray(new RestrictionEnzyme[0]);

        enqueue(new MappingTask(selectedREs, SITE_USAGE));
    }

    /** Start task of mapping digestion sites. The result is delivered in
     * <CODE>mappingDone</CODE> callback of mapper listener with
     * <CODE>DIGESTION_REPORT</CODE> as its mapping type.
     */
    public void mapDigestion() {
        RestrictionEnzyme[] selectedREs = (RestrictionEnzyme[])
                DefaultRestrictionManager.getDefault().
                getSelectedRestrictionEnzymes().toArray(new RestrictionEnzyme[0]);

        enqueue(new MappingTask(selectedREs, DIGESTION_REPORT));
    }

    /** Start task of mapping digestion sites from the given enzymes.
     * The result is delivered in
     * <CODE>mappingDone</CODE> callback of mapper listener with
     * <CODE>DIGESTION_REPORT</CODE> as its mapping type.
     */
    public void mapDigestion(RestrictionEnzyme[] selectedREs) {
        enqueue(new MappingTask(selectedREs, DIGESTION_REPORT));
    }

    /**
     * Worker task for mapping a sequence.
     */
    final class MappingTask implements Runnable {
        /** RestrictionEnzyme list */
        private RestrictionEnzyme[] enzymes;
        /** Parameter specified which kind of search should be performed */
        private int siteType;

        /**
         * Default constructor setting parameter
         * @param   siteType specified kind of mapping 
         * @param   enzymes list of restriction enzymes
         */
        MappingTask(RestrictionEnzyme[] enzymes, int siteType) {
            this.enzymes = enzymes;
            this.siteType = siteType;
        }

        /** Perform sequence annotating for concrete restriction enzymes */
        public final void run() {
            // Each task creates a new cached thread pool for the mapper, and that pool is not shut
            // down here.
            ExecutorService executor = Executors.newCachedThreadPool();
            RestrictionMapper mapper = new RestrictionMapper(executor);
            // All occurrences are mapped, so the listener's mappingType selects unique or absent
            // sites from the full set.
            mapper.setMapAll(true);

            for (int i = 0; i < enzymes.length; i++) {
                mapper.addEnzyme(enzymes[i]);
            }

            // The annotated result is returned as a new sequence; the original sequence is passed
            // to the event as its source.
            Sequence temp = mapper.annotate(sequence);

            MappingEvent mapping = new MappingEvent(sequence, temp, siteType,
                    enzymes);
            // The callback runs on the request processor thread, not the event dispatch thread, so
            // a UI listener must switch threads itself.
            listener.mappingDone(mapping);
        }
    }

    /**
     * Represent result of some mapping operation.
     * Instance of this class is delivered to all listener that implements
     * <CODE>MapperListener</CODE> interface.
     */
    public static class MappingEvent extends EventObject {
        /** Mapped sequence */
        private Sequence mapped;
        /** Kind of mapping operation */
        private int mappingType;
        /** RestrictionEnzyme list involved to the operation */
        private RestrictionEnzyme[] searchedSites;

        /**
         * Default constructor setting all parameters
         * @param source basic sequence
         * @param mapped mapped sequence
         * @param mappingType kind of mapping operation
         * @param searchedSites enzymes involved in the mapping
         */
        public MappingEvent(Sequence source, Sequence mapped,
                int mappingType, RestrictionEnzyme[] searchedSites) {
            super(source);
            this.mapped = mapped;
            this.mappingType = mappingType;
            this.searchedSites = searchedSites;
        }

        /** Kind of mapping operation */
        public int getType() {
            return mappingType;
        }

        /** Gets mapped sequence */
        public Sequence getMappedSequence() {
            return mapped;
        }

        /** Get sites involved in mapping */
        public RestrictionEnzyme[] getsearchedSites() {
            return searchedSites;
        }

    }

    /**
     Enqueues mapping task
     @param   worker
     */
    private void enqueue(MappingTask worker) {
        // The processor is static but the lock is this instance, so two mappers starting their
        // first task at the same time could each create a processor.
        synchronized (this) {
            if (processor == null) {
                processor = new RequestProcessor("Restriction enzyme mapping");
            }

            // All tasks share one named processor. Within it, normal-priority work is given a
            // higher priority than background updates.
            processor.post(worker, priority);
        }
    }

    /**
     * Listener interface for mapping operation callbacks.
     */
    public interface MapperListener extends EventListener {

        /**
         * Method gets the results of mapping operation
         * @param event result of mapping operation
         */
        void mappingDone(MappingEvent event);
    }
}
