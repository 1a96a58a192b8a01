package org.taldavik.modules.seqcore.sequences.structure;

import java.util.Collection;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.biojava.bio.seq.Sequence;
import org.openide.util.Exceptions;
import org.openide.util.RequestProcessor;

/**
 * This class finds the stems in a list of sequence and guide you
 * toward finding the stem loops secondary structure.
 * 
 * This class also has a method for finding stems.
 * 
 * This class is threaded.
 * 
 * StemGenerator use multiple threads to generate.
 */
public class StemGenerator
	{
	private static RequestProcessor processor;
	
	/**
	 * Delay in milliseconds passed when posting the mapping task
	 */
	private int priority = 2;
	
	private Sequence primarySequence;
	private Sequence secondarySequence;
	private MapperListener listener;
	
	public StemGenerator(Sequence primarySequence, Sequence secondarySequence,
			MapperListener listener)
		{
		this.primarySequence = primarySequence;
		this.secondarySequence = secondarySequence;
		
		this.listener = listener;
		}
	
	public Sequence getPrimarySequence()
		{
		return(this.primarySequence);
		}
	
	public Sequence getSecondarySequence()
		{
		return(this.secondarySequence);
		}
	
	public void mapDimerStemStructure(double temperature, double salt)
		{
		// each of these pair is a stem, the start dimer of a stem.
   	 	Set<DimerStem> dimerStemSet = new HashSet<DimerStem>();
   	 	
		// first column of the secondary, no first elements in secondary,
		// second is aligned here...
		for(int firstIndex = - this.secondarySequence.length() + 2, secondIndex;
			firstIndex <= 0;
			firstIndex++)
			{
			secondIndex = firstIndex + this.secondarySequence.length() - 1;

			BasePair pair;
			boolean lastBase = false;
			int index2;
			
			for(int index1 = 0; index1 < secondIndex + 1; index1++)
				{
				index2 = secondIndex - index1;
				// The indexes are 0-based here, and the +1 converts them to BioJava's 1-based
				// positions.
				pair = new BasePair(this.primarySequence, index1 + 1,
						this.secondarySequence, index2 + 1);
				
				if(pair.isMismatch())
					lastBase = false;
				else
					{
					// A dimer needs two matched pairs in a row; each new match after a match
					// records one, and a mismatch resets the run.
					if(lastBase == true)
						dimerStemSet.add(new DimerStem(this.primarySequence, index1,
								index2 + 2));
					lastBase = true;
					}
				}
			}
		
		// middle of the secondary oblique line
		
		for(int firstIndex = 1, secondIndex; 
			firstIndex < this.secondarySequence.length() - 1;
			firstIndex++)
			{
			secondIndex = this.secondarySequence.length() - 1;

			BasePair pair;
			boolean lastBase = false;
			int index2;
			
			for(int index1 = firstIndex; index1 < secondIndex + 1; index1++)
				{
				index2 = secondIndex + firstIndex - index1;
				pair = new BasePair(this.primarySequence, index1 + 1,
						this.secondarySequence, index2 + 1);

				if(pair.isMismatch())
					lastBase = false;
				else
					{
					if(lastBase == true)
						dimerStemSet.add(new DimerStem(this.primarySequence, index1,
								index2 + 2));
					lastBase = true;
					}
				}
			}
		
		// After this treatment, we have in dimerStemSet a list of all
		// legal dimer stems.
		
		// For every DimerStem in dimerStemSet, get elongation
		MappingTask task = new MappingTask(dimerStemSet, temperature, salt);

		// not a secondary thread, we will attach a new one.
		synchronized(StemGenerator.this)
	    	{
	    	if(StemGenerator.processor == null)
	    		StemGenerator.processor = new RequestProcessor("Stem structure mapping");
	    	// The mapping and the listener callback run on the processor thread, not the caller's
	    	// thread.
	    	processor.post(task, this.priority);
	    	}
		}
	
	final class MappingTask implements Runnable
		{
		private Set<DimerStem> stems;
		private double temperature, salt;
		private StemGenerator owner;
		
		MappingTask(Set<DimerStem> stems, double temperature, double salt)
			{
			owner = StemGenerator.this;

			this.stems = stems;
			this.temperature = temperature;
			this.salt = salt;
			}
	
		public final void run()
			{
			try
				{
				// A new pool is made on every run and never shut down.
				ExecutorService executor = Executors.newCachedThreadPool();

				Collection elongationTasks = new HashSet<ElongationTask>();
				
				Iterator<DimerStem> iter = this.stems.iterator();
				
				while(iter.hasNext())
					{
					DimerStem stem = iter.next();

					ElongationTask task = owner.new ElongationTask(stem, temperature, salt);
					elongationTasks.add(task);
					}
				
				// run all elongation in parallel
				List<Future> results;
				// invokeAll blocks until every elongation has finished, so all the futures below
				// are already done.
				results = executor.invokeAll(elongationTasks);
				// all elongation tasks done
				
				Set structures = new HashSet();

				// wait for all task to be completed.
				Iterator<Future> iter2 = results.iterator();
				while(iter2.hasNext())
					{
					Future future = iter2.next();

					try
						{
						// A failure in a task comes out of get as an ExecutionException that wraps
						// the cause; a stem that failed with a StructureException is left out of the results.
						structures.add(future.get());
						}
					catch(Exception e)
						{
						if(e instanceof ExecutionException
								&& e.getCause() instanceof NucleicStructure.StructureException)
							{
							}
						else if(e instanceof ExecutionException)
							{
							throw (ExecutionException)e;
							}
						}
					}

				// A TreeSet needs the elongated stems to be mutually Comparable, or addAll throws
				// ClassCastException.
				TreeSet sorted = new TreeSet();
				sorted.addAll(structures);
				
				MappingStructureEvent e = new MappingStructureEvent(owner, sorted);
				// The listener is called from the worker thread and is not called when an
				// exception is caught below.
				listener.mappingDone(e);
				}
			catch(InterruptedException e)
				{
				Exceptions.printStackTrace(e);
				}
			catch(ExecutionException e)
				{
				Exceptions.printStackTrace(e);
				}
			}
		}
	
	/**
	 * Individual elongation task to compute the structure.
	 */
	final class ElongationTask implements Callable
		{
		private DimerStem stem;
		private double temperature, salt;
		
		public ElongationTask(DimerStem stem, double temperature, double salt)
			{
			this.stem = stem;
			this.temperature = temperature;
			this.salt = salt;
			}
	
		private DimerStem elongateStem() throws Exception
			{
			DimerStem stem;
			
			try
				{
				stem = this.stem.elongate(temperature, salt);
				}
			catch(NucleicStructure.StructureException e)
				{
				// The exception is rethrown as is; the caller's Future wraps it.
				throw e;
				}
			
			return stem;
			}
		
		public final Object call() throws Exception
			{
			return this.elongateStem();
			}
		}
	
	/**
	 * Used to notify listeners that the mapping process
	 * is done or a structure is found.
	 */
	public static class MappingStructureEvent extends EventObject
		{
		/**
		 * The set handed in is kept as is and returned directly by getStructureSet.
		 */
		private Set structures;
		
		public MappingStructureEvent(StemGenerator stemGenerator, Set structures)
			{
			super(stemGenerator);
			this.structures = structures;
			}
		
		public Set getStructureSet()
			{
			return this.structures;
			}
		}
	
	/**
	 * Interface to implement to catch find mapped structures (or lack there of).
	 */
	public static interface MapperListener extends EventListener
  		{
		public void mappingDone(MappingStructureEvent event);
  		}
	}
