package main.theseus_5110;

import static main.theseus_5110.Platform.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** Job J6 on the s3mock of stubs/services.sh. */
class S3IT {

	@Test
	void s3TaskUploadsTheFileRemovesTheLocalCopyAndEnds() throws Exception {
		reset();
		exec(SOURCE, "CREATE TABLE people (id INT, name VARCHAR(20)); INSERT INTO people VALUES (1, 'Ada'), (2, 'Bob')");
		database(1, "MySQL", "localhost", 3306, "theseus_src", "theseus", "theseus");
		database(2, "MySQL", "localhost", 3306, "dw", "theseus", "theseus");
		table(50, "select * FROM people", null, null, null);
		String creds = "{\"access_key\":\"key\",\"secret_key\":\"secret\",\"region\":\"local-s3\",\"bucket\":\"theseus\",\"directory\":\"dl\"}";
		// Credentials row 1 names bucket theseus and directory dl; the uploaded object's key
		// begins with that directory.
		exec(JANUS, "INSERT INTO bdi_tbl_1019 VALUES (1); INSERT INTO bdi_tbl_1018 VALUES (1, '"
				+ Base64.getEncoder().encodeToString(creds.getBytes(StandardCharsets.UTF_8)) + "')");
		task(1, 50, "s3://theseus/stage");
		run("1", "1", "INFO");

		assertEquals(100, value("select bdi_attrib_569 from bdi_tbl_34 where bdi_attrib_560 = 1"));
		assertFalse(Files.exists(work.resolve("s3:/theseus/stage/50/DI_50_1")));
		// These properties are the ones run() passes to the program, so this client reaches the
		// same mock region.
		System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", "stubs/s3-regions.xml");
		System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
		AmazonS3 s3 = AmazonS3ClientBuilder.standard().withRegion("local-s3").build();
		assertEquals("1|Ada\n2|Bob\n", s3.getObjectAsString("theseus", "dl/stage/recv/50/DI_50_1"));
	}
}
