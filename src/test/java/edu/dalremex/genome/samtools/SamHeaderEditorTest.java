/*
 * Tests SamHeaderEditor.addAttributes, which copies a SAM or BAM to a new path while setting
 * header fields given as positional strings, and returns "1" on success. In the shown calls, the
 * fourth argument sets the sort order, the fifth the @SQ assembly, the seventh UR, the eighth the
 * sample, the ninth the platform, the twelfth DT, the fourteenth the @PG command line and the
 * fifteenth the program version. Each test writes an input with one @SQ and numbered unmapped
 * reads, runs the editor, then reads the header back while checking that every read survived.
 */
package edu.dalremex.genome.samtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SamHeaderEditorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Writes a SAM with the given header lines and unmapped reads r1 to r<reads>.
	private String sam(String header, int reads) throws Exception {
		File f = tmp.newFile();
		FileWriter fw = new FileWriter(f);
		fw.write("@HD\tVN:1.0\tSO:coordinate\n@SQ\tSN:chr1\tLN:1000\n" + header);
		for (int i = 1; i <= reads; i++) {
			fw.write("r" + i + "\t4\t*\t0\t0\t*\t*\t0\t0\tACGT\tIIII\n");
		}
		fw.close();
		return f.getPath();
	}

	/**
	 * Reading every record checks that the names run r1, r2 and so on in order and that the count
	 * matches, so a lost, extra or reordered read fails the test.
	 */
	private SAMFileHeader header(String path, int reads) {
		SAMFileReader reader = new SAMFileReader(new File(path));
		SAMFileHeader head = reader.getFileHeader();
		int count = 0;
		for (SAMRecord rec : reader) {
			assertEquals("r" + ++count, rec.getReadName());
		}
		assertEquals(reads, count);
		reader.close();
		return head;
	}

	@Test
	public void copiesReadsWithEditedHeader() throws Exception {
		// Two read groups and one program record already exist, so the editor changes them instead
		// of adding new ones.
		String in = sam("@RG\tID:rg1\tSM:old\tLB:oldlib\n@RG\tID:rg2\tSM:other\n@PG\tID:p1\tVN:0.1\n", 2);
		String out = new File(tmp.getRoot(), "out.bam").getPath();
		assertEquals("1", new SamHeaderEditor().addAttributes(in, out, null, "unsorted", "HG18", "HUMAN",
				"/ref.fa", "sampleX", "illumina", "run22", null, "2009-06-12", "gc", "/path/bwa bwa", "0.5.9"));
		SAMFileHeader head = header(out, 2);
		assertEquals(SAMFileHeader.SortOrder.unsorted, head.getSortOrder());
		SAMSequenceRecord sq = head.getSequence(0);
		assertEquals("HG18", sq.getAssembly());
		assertEquals("/ref.fa", sq.getAttribute("UR"));
		SAMReadGroupRecord rg = head.getReadGroup("rg1");
		assertEquals("sampleX", rg.getSample());
		assertEquals("illumina", rg.getPlatform());
		// The library argument was null, so the old value stays.
		assertEquals("oldlib", rg.getLibrary());
		// Only the prefix is compared, since the stored date may carry more than the given day.
		assertTrue(rg.getAttribute("DT").startsWith("2009-06-12"));
		// Only rg1 takes the new sample; the second group keeps its own.
		assertEquals("other", head.getReadGroup("rg2").getSample());
		assertEquals("/path/bwa bwa", head.getProgramRecord("p1").getCommandLine());
		assertEquals("0.5.9", head.getProgramRecord("p1").getProgramVersion());
	}

	@Test
	public void newReadGroupAndProgramOnlyWhenAFieldIsGiven() throws Exception {
		String in = sam("", 2);
		String out = new File(tmp.getRoot(), "out.sam").getPath();
		// With every field null, no read group or program line is added.
		new SamHeaderEditor().addAttributes(in, out, null, null, null, null, null, null, null, null,
				null, null, null, null, null);
		SAMFileHeader head = header(out, 2);
		assertTrue(head.getReadGroups().isEmpty());
		assertTrue(head.getProgramRecords().isEmpty());
		// One read group field and one program field are enough to create each record, both with
		// ID "0".
		new SamHeaderEditor().addAttributes(in, out, null, null, null, null, null, "sampleX", null, null,
				null, null, null, null, "0.5.9");
		head = header(out, 2);
		assertEquals("sampleX", head.getReadGroup("0").getSample());
		assertEquals("0.5.9", head.getProgramRecord("0").getProgramVersion());
	}

	@Test
	public void editsInPlaceKeepingAllReads() throws Exception {
		String in = sam("", 10000);
		// Input and output are the same path here, and 10000 reads check that the rewrite keeps
		// them all.
		assertEquals("1", new SamHeaderEditor().addAttributes(in, in, null, null, null, null, null, "sampleX",
				null, null, null, null, null, null, null));
		assertEquals("sampleX", header(in, 10000).getReadGroup("0").getSample());
	}

	@Test
	public void missingInputReturnsTheErrorMessage() {
		String out = new File(tmp.getRoot(), "out.sam").getPath();
		// A missing input yields an error message, which can never equal "1".
		assertNotEquals("1", new SamHeaderEditor().addAttributes(new File(tmp.getRoot(), "none.sam").getPath(),
				out, null, null, null, null, null, null, null, null, null, null, null, null, null));
	}
}
