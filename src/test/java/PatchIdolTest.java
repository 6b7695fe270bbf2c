/*
 * Tests PatchIdol by copying a stub install tree into a temporary folder, running the tool in a
 * separate headless JVM with the install root, a backup path and a third argument, then reading
 * back the rewritten cfg files, backups, log and console output. run stores the captured output in
 * a field that later assertions read, so each check of output must follow a run call. The last
 * test calls setConfigProperty directly to pin down where it places keys within one section.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatchIdolTest
{
   /**
    * Relative to the install root copied from stubs/dshome.
    */
   private static final String IDOL_CFG = "IDOLServer/IDOL/AutonomyIDOLServer.cfg";
   /**
    * Exact text expected in both console output and log when TermSize is relocated; the
    * single-server test asserts it is absent.
    */
   private static final String REINDEX_MSG =
      "TermSize was moved to the [Server] section - re-index of all data is required!";

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Combined stdout and stderr of the latest run call, overwritten on each call.
    */
   private String output;

   // Runs the tool as its users do, in a process of its own, headless; returns its exit code.
   private int run(String... args) throws Exception
   {
      // Five fixed slots (java binary, headless flag, -cp, classpath, main class) precede the
      // tool's arguments; three arguments give an 8-element array.
      String[] cmd = new String[5 + args.length];
      cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
      cmd[1] = "-Djava.awt.headless=true";
      cmd[2] = "-cp";
      // The classpath is wherever PatchIdol was loaded from, so the child JVM runs the same
      // compiled classes; going through a URI turns escaped characters into a plain file path.
      cmd[3] = new File(PatchIdol.class.getProtectionDomain().getCodeSource().getLocation().toURI())
         .getPath();
      cmd[4] = "PatchIdol";
      System.arraycopy(args, 0, cmd, 5, args.length);
      File out = tmp.newFile();
      // Stderr is merged into stdout and sent to a file, so the child cannot stall on a full pipe
      // while the test waits.
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
      // Waiting for exit first ensures the output file is complete before it is read.
      int rc = p.waitFor();
      output = read(out.toPath());
      return rc;
   }

   private static String read(Path p) throws IOException
   {
      return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
   }

   private static void write(Path p, String text) throws IOException
   {
      Files.write(p, text.getBytes(StandardCharsets.UTF_8));
   }

   private Path copyStub() throws IOException
   {
      // Resolved against the working directory of the test process.
      Path src = Paths.get("stubs", "dshome");
      Path dst = tmp.newFolder("dshome").toPath();
      try (Stream<Path> files = Files.walk(src))
      {
         // The method reference adapts the stream to Iterable so a for-each body can throw
         // IOException, which a lambda passed to forEach could not.
         for (Path f : (Iterable<Path>) files::iterator)
            if (Files.isRegularFile(f))
            {
               Path to = dst.resolve(src.relativize(f));
               // Only regular files are copied and parent directories are created on demand, so
               // empty stub directories are not reproduced.
               Files.createDirectories(to.getParent());
               Files.copy(f, to);
            }
      }
      return dst;
   }

   /**
    * Counts lines exactly equal to line; splitting on "\n" means a line ending in "\r" would not
    * match. Used to detect duplicated keys.
    */
   private static int count(String text, String line)
   {
      int n = 0;
      for (String l : text.split("\n"))
         if (l.equals(line))
            n++;
      return n;
   }

   @Test
   public void patchesSingleServerInstall() throws Exception
   {
      Path ds = copyStub();
      Path cfg = ds.resolve(IDOL_CFG);
      // Rewrites every "Number=2" in the main cfg to "Number=1"; afterwards the test expects
      // content0.cfg unchanged and no re-index warning.
      write(cfg, read(cfg).replace("Number=2", "Number=1"));
      String content0 = read(ds.resolve("IDOLServer/content0/content0.cfg"));

      assertEquals(0, run(ds.toString(), "backup/PatchIdol", "0"));

      assertTrue(Files.isRegularFile(ds.resolve("backup/PatchIdol/AutonomyIDOLServer.cfg")));
      String text = read(cfg);
      // Slices from [Server] to the next header; if either header were missing, indexOf returns -1
      // and substring throws.
      String server = text.substring(text.indexOf("[Server]"), text.indexOf("[DistributionIDOLServers]"));
      String after = text.substring(text.indexOf("//END:DISTRIBUTED_ARCHITECTURE"));
      assertTrue(server.contains("TermSize=20\n"));
      assertTrue(server.contains("RepositoryStorage=false\n"));
      assertEquals(1, count(text, "StartupTimeout=60"));
      assertFalse(after.contains("TermSize"));
      assertTrue(after.contains("[Paths]\nIndexDirectory=index"));
      assertTrue(read(ds.resolve("logs/PatchIdol.log")).contains("Updating [TermSize][20]"));
      assertFalse(output.contains(REINDEX_MSG));
      assertEquals(content0, read(ds.resolve("IDOLServer/content0/content0.cfg")));
   }

   @Test
   public void equalizesContentCfgsInDistributedInstall() throws Exception
   {
      Path ds = copyStub();

      // The exit code is not asserted here; only the file effects are checked.
      run(ds.toString(), "backup/PatchIdol", "0");

      String c0 = read(ds.resolve("IDOLServer/content0/content0.cfg"));
      String c1 = read(ds.resolve("IDOLServer/content1/content1.cfg"));
      assertTrue(Files.isRegularFile(ds.resolve("backup/PatchIdol/content1.cfg")));
      assertTrue(Files.isRegularFile(ds.resolve("IDOLServer/content1/content1.cfg.bak")));
      assertEquals(1, count(c0, "TermSize=20"));
      assertFalse(c0.contains("TermSize=10"));
      assertTrue(c0.contains("RepositoryStorage=false\n"));
      assertTrue(c1.contains("TermSize=20\n"));
      assertTrue(c1.contains("IndexFieldCheckSum=true\n"));
      assertTrue(c1.contains("EngineConnectionTimeout=30\n"));
      assertFalse(c1.contains("SortReturnAllDocuments"));
      assertTrue(read(ds.resolve("logs/PatchIdol.log")).contains("content1.cfg"));
   }

   @Test
   public void warnsThatReindexIsNeeded() throws Exception
   {
      Path ds = copyStub();

      run(ds.toString(), "backup/PatchIdol", "0");

      assertTrue(output.contains(REINDEX_MSG));
      assertTrue(read(ds.resolve("logs/PatchIdol.log")).contains(REINDEX_MSG));
      // Headless, the dialog cannot be shown: its call throws and main prints that.
      assertTrue(output.contains("JOptionPane.showMessageDialog"));
   }

   @Test
   public void refusesBadDsHome() throws Exception
   {
      // Three bad roots follow: an empty string, a nonexistent directory, and an install lacking
      // the main cfg; each must exit with 1.
      assertEquals(1, run("", "backup/PatchIdol", "0"));
      assertTrue(output.contains("Invalid DS Home"));
      assertTrue(output.contains("Failed initIdolcheckcfg()"));

      assertEquals(1, run(new File(tmp.getRoot(), "missing").getPath(), "backup/PatchIdol", "0"));
      assertTrue(output.contains("Invalid DS Home"));
      assertTrue(output.contains("Failed initIdolcheckcfg()"));

      Path ds = copyStub();
      Files.delete(ds.resolve(IDOL_CFG));
      String content0 = read(ds.resolve("IDOLServer/content0/content0.cfg"));
      assertEquals(1, run(ds.toString(), "backup/PatchIdol", "0"));
      assertTrue(output.contains("Failed initIdolcheckcfg()"));
      assertEquals(content0, read(ds.resolve("IDOLServer/content0/content0.cfg")));
      // No backup folder exists, so the failure happens before any backup or edit.
      assertFalse(Files.exists(ds.resolve("backup")));
   }

   @Test
   public void setConfigPropertyEditsOnlyItsSection() throws Exception
   {
      Path cfg = tmp.getRoot().toPath().resolve("test.cfg");
      write(cfg, "[Server]\nPort=1\n[Other]\nPort=2\n");
      PatchIdol idol = new PatchIdol();

      assertTrue(idol.setConfigProperty(cfg.toString(), "Other", "Port", "3"));
      assertTrue(idol.setConfigProperty(cfg.toString(), "Other", "TermSize", "20"));
      // An existing key is updated in place, while a new key is inserted right after the section
      // header; [Server] stays untouched.
      assertEquals("[Server]\nPort=1\n[Other]\nTermSize=20\nPort=3\n", read(cfg));

      // With the extra true argument the new key goes at the end of the section, followed by a
      // line holding one space before the next header.
      assertTrue(idol.setConfigProperty(cfg.toString(), "Server", "StartupTimeout", "60", true));
      assertEquals("[Server]\nPort=1\nStartupTimeout=60\n \n[Other]\nTermSize=20\nPort=3\n",
         read(cfg));

      // An empty path yields false from both overloads rather than an exception.
      assertFalse(idol.setConfigProperty("", "Server", "Port", "4"));
      assertFalse(idol.setConfigProperty("", "Server", "Port", "4", true));
   }
}
