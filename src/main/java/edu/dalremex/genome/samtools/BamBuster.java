/*
 * Splits one SAM/BAM file into one BAM per read group listed in the header, each placed in a
 * subdirectory named after its library under the output directory. doWork checks that the input is
 * readable and runs breakBam, turning any exception into exit status 1. breakBam opens a writer
 * for each header read group before reading any record, then sends each record to its group's
 * writer, and closes the writers before the reader.
 */
package edu.dalremex.genome.samtools;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.picard.cmdline.CommandLineProgram;
import net.sf.picard.cmdline.Option;
import net.sf.picard.cmdline.Usage;
import net.sf.picard.io.IoUtil;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;

public class BamBuster extends CommandLineProgram {

	@Usage
	public String USAGE = "Breaks apart a BAM into sub-files based on library & read group.";

	@Option(shortName = "I", doc = "Input SAM/BAM file to extract data from")
	public File INPUT ;

	@Option(shortName = "ODIR", doc = "Directory in which to output the bam files; under here they'll be grouped in subdirectories by library name.")
	public File OUTPUT_DIR;

	public static void main(String[] argv) {
		System.exit(new BamBuster().instanceMain(argv));
	}


	@Override
	protected int doWork() {
		IoUtil.assertFileIsReadable(INPUT);
		try {
			breakBam();
		} catch (Exception e) {
			System.out.println("Error: " + e);
			// main passes this non-zero status to System.exit.
			return 1;
		}
		return 0;
	}


	protected void breakBam() throws Exception {
		SAMFileReader reader = new SAMFileReader(IoUtil.openFileForReading(INPUT));

		// The map is keyed by the header's read group objects, so a record's getReadGroup result
		// must match one of them to find a writer.
		Map<SAMReadGroupRecord, SAMFileWriter> writers = new HashMap<SAMReadGroupRecord, SAMFileWriter>();
		SAMFileHeader header = reader.getFileHeader();

		for (SAMReadGroupRecord rg : header.getReadGroups()) {
			File readGroupFile = makeReadGroupFile(rg);
			if (readGroupFile != null) {
				// Each output gets the full input header, so it still lists every read group;
				// false marks the records as not presorted.
				SAMFileWriter writer = new SAMFileWriterFactory().
							makeBAMWriter(header, false, readGroupFile);
				writers.put(rg, writer);
			} else {
				// nothing to write to, don't know where to put it.
				throw new Exception("Failed to open read group file for RG " + rg.getReadGroupId());
			}
		}

		for (Iterator<SAMRecord> orig = reader.iterator(); orig.hasNext();) {
			SAMRecord rec = orig.next();
			SAMFileWriter out = writers.get(rec.getReadGroup());
			if (out == null) {
				// a read with no read group, or one the header lacks, has no file to go to.
				throw new Exception("No read group file for read " + rec.getReadName());
			}
			out.addAlignment(rec);
		}
		for (SAMFileWriter writer: writers.values()) {
			writer.close();
		}
		reader.close();
	}


	/**
	 * Given a read group, return the file to write it to
	 * under OUTPUT_DIR/library-name/rgid_platformunit.bam
	 *
	 * Note: creates the library directory
	 */
	private File makeReadGroupFile(SAMReadGroupRecord rg) {
		String dname 	= rg.getLibrary();
		// For example, id RG1 with platform unit L3 gives RG1_L3.bam, and a missing platform unit
		// concatenates as RG1_null.
		String fname	= IoUtil.makeFileNameSafe(rg.getReadGroupId() + "_" + rg.getPlatformUnit());
		fname			+= ".bam";

		File d = null;
		// A null result here makes breakBam throw before any record is read.
		if (OUTPUT_DIR == null) {
			return null;
		}
		d = new File(OUTPUT_DIR, IoUtil.makeFileNameSafe(dname));
		// The mkdir result is ignored, so a library directory shared by several read groups is
		// simply reused.
		d.mkdir();
		if (d != null) {
			return new File(d, fname);
		}
		return null;
	}




}
