/*
 * Parses FASTA text into a BioJava rich sequence and hands it on as a serializable output.
 * configure stores the bean and sets up the "inputText" input and the "outputSeq" output. execute
 * reads the text, picks the DNA or protein FASTA reader from the bean, keeps only the first record
 * and wraps it for output. Because execute reads the bean, configure has to be called before it.
 */
package org.mellavio.modules.bistro.activity.localactivities.biojava;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.RichSequenceFactory;
import org.mellavio.modules.biocore.sequences.SerializableRichSequence;
import org.mellavio.modules.bistro.activity.AbstractActivity;
import org.mellavio.modules.bistro.activity.ActivityConfigurationException;
import org.mellavio.modules.bistro.activity.SimpleInputPort;
import org.mellavio.modules.bistro.activity.SimpleOutputPort;
import org.mellavio.modules.bistro.data.DataContainer;
import org.mellavio.modules.bistro.data.DataContainerAdapter;
import org.mellavio.modules.bistro.task.TaskExecutionException;
import org.biojava.bio.BioException;
import org.biojavax.RichObjectFactory;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.RichSequenceIterator;

public class FASTAToBiojavaActivity extends AbstractActivity<FASTAToBiojavaActivityConfigurationBean>
{
    private final static Logger LOGGER = Logger.getLogger(FASTAToBiojavaActivity.class.getName());

    private FASTAToBiojavaActivityConfigurationBean configBean;

    @Override
    public FASTAToBiojavaActivityConfigurationBean getConfiguration()
    {
        return configBean;
    }

    @Override
    public void configure(FASTAToBiojavaActivityConfigurationBean configBean)
        throws ActivityConfigurationException
    {
        this.configBean = configBean;
        removeInputPorts();
        removeOutputPorts();
        addInputPort(new SimpleInputPort("inputText", "text/plain", 0, this));
        addOutputPort(new SimpleOutputPort("outputSeq", "application/biojavax-seq", 0, this));
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, DataContainer> execute(Map<String, DataContainer> inputMap)
        throws TaskExecutionException
    {
        DataContainerAdapter inAdapter = new DataContainerAdapter(inputMap);
        String inseq = inAdapter.getString("inputText");

        StringReader sr = new StringReader(inseq);
        BufferedReader br = new BufferedReader(sr);
        RichSequenceIterator seqs = null;

        // The bean's flag selects the alphabet: false, the default, parses nucleotide FASTA, and
        // true parses protein FASTA.
        if (configBean.isProteinParser() == false)
        {
            seqs = RichSequence.IOTools.readFastaDNA(br, RichObjectFactory.getDefaultNamespace());
        }
        else
        {
            seqs = RichSequence.IOTools.readFastaProtein(br, RichObjectFactory.getDefaultNamespace());
        }

        // Only the first record is taken and any further records in the text are never read. For
        // example, input holding three FASTA entries yields only the first one.
        RichSequence rseq = null;
        if (seqs.hasNext())
        {
            try
            {
                rseq = seqs.nextRichSequence();
            } 
            catch (NoSuchElementException | BioException ex)
            {
                // A record the reader fails to parse is treated like no record at all and falls
                // through to the empty sequence below, with no log entry.
                rseq = null;
            }
        }
        // Both input without records and a failed parse arrive here with rseq still null and get
        // the factory's empty sequence instead.
        if (rseq == null)
            rseq = RichSequenceFactory.createEmptyRichSequence();

        // The sequence is wrapped together with an identifier built from it. This wrapper, not the
        // BioJava object itself, is what gets stored under "outputSeq".
        SerializableRichSequence srseq = RichSequenceFactory.createRichSequenceShadow(rseq, RichIdentifier.create(rseq));

        Map<String, DataContainer> outputMap = new HashMap<String, DataContainer>();
        DataContainerAdapter dc = new DataContainerAdapter(outputMap);
        dc.putSerializable("outputSeq", srseq);

        return outputMap;
    }
}
