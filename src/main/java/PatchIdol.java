/*
 * Repairs a set of server configuration files found under a home directory given as the first
 * argument. main calls initIdolcheckcfg to read the arguments, fill the static path fields, open a
 * log file and read the instance count. checkcfg then backs up the main cfg, strips the parameter
 * lines that follow the //END:DISTRIBUTED_ARCHITECTURE marker, and re-adds them under [Server].
 * When more than one instance is configured, each content0..content9 cfg that exists gets the same
 * repair, and then receives the main cfg's [Server] values for six keys. Every edit rewrites a
 * file line by line through a .bak or .new copy, and a dialog asks for a re-index when TermSize
 * was moved.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;

public class PatchIdol
{ 
   /**
    * Root directory taken from the first argument; the backup folder, the logs folder and every
    * cfg path are built beneath it.
    */
   private String dsHome = null;
   /**
    * Path relative to dsHome from the second argument; when that argument is missing,
    * initIdolcheckcfg sets it to backup/PatchIdol.
    */
   private String backupDir = ""; 
   /**
    * Set in main before any checkcfg call, because backupFile reads its absolute path for every
    * copy.
    */
   private File fBackup = null;
   /**
    * Set by checkcfg only when TermSize is added to [Server] while instances is above 1; main
    * reads it once, after all files are done.
    */
   private boolean needReindex = false;
   private String idolHome = null;
   private final static String REINDEX_KEY = "REINDEX";
   private final static String DEF_REINDEX_MSG="TermSize was moved to the [Server] section - re-index of all data is required!";
   private final static String PROJ = "PatchIdol"; 

   public static String IDOLServer = "IDOLServer";
   public static String DISH = "DiSH";
   public static String IDOL = "IDOL";
   /**
    * Template with a %d placeholder; contentcfgpath ends in content%d/content%d.cfg, so
    * String.format(contentcfgpath, i, i) with i = 3 gives .../content3/content3.cfg.
    */
   public static String CONTENT = "content%d";
   public static String FSF = "FileSystemFetch";
   public static String DISH_CFG = "AutonomyDiSH.cfg";
   public static String IDOL_CFG = "AutonomyIDOLServer.cfg";
   public static String CONTENT_CFG = "content%d.cfg";
   public static String FSF_CFG = "AutonomyFileSystemFetch.cfg";

   /**
    * Filled by initIdolcheckcfg and null until then; main reads idolcfgpath and contentcfgpath
    * after that call.
    */
   public static String dishpath = null;
   public static String idolpath = null;
   public static String fsfpath = null;
   public static String contentpath = null;
   public static String dishcfgpath = null;
   public static String idolcfgpath = null;
   public static String contentcfgpath = null;
   public static String fsfcfgpath = null;
   /**
    * Count from Number in [DistributionIDOLServers]; stays 1 when the key is missing or its text
    * does not parse as an integer.
    */
   public static int instances = 1;

   /**
    * Both stay null if the log file cannot be opened, and logit then writes to the console only.
    */
   FileWriter fstreamLog = null;
   PrintWriter pwLog = null;
   DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

   public static void main(String[] argv)
   {
      PatchIdol idol = new PatchIdol();

      try
      {
         // A false result means an empty or missing home directory or a missing main cfg, and the
         // process exits with status 1.
         if (!idol.initIdolcheckcfg(argv))
         {
            idol.logit("Failed initIdolcheckcfg()");
            System.exit(1);
         }

         // The backup folder must exist before checkcfg runs, since backupFile copies into it;
         // mkdirs makes any missing parents and does nothing if the folder is already there.
         idol.fBackup = new File(idol.dsHome + File.separator + idol.backupDir);
         idol.fBackup.mkdirs();

         // The main cfg is repaired first, so the [Server] values read below already include any
         // lines moved by this call.
         idol.checkcfg(idolcfgpath);

         // Equalize the distributed archi cfg with content cfg

         if (instances > 1)
         {
            // Get Server section config

            String sKeys[] = {
               "IndexFieldCheckSum",
               "RepositoryStorage",
               "SortReturnAllDocuments",
               "TermSize",
               "EngineConnectionTimeout",
               "StartupTimeout"
            };
            // Holds only the keys found in the main cfg's [Server] section; the null check below
            // is needed because Hashtable rejects null values.
            Hashtable<String, String> hash = new Hashtable<String, String>();

            for (String sKey : sKeys)
            {
               String sCFGString = idol.getConfigProperty(idolcfgpath, "Server",
                  sKey);
               idol.logit(" -> " + sKey + " " + sCFGString);
               if (sCFGString != null)
                  hash.put(sKey, sCFGString);
            }

            // Only indices 0 to 9 are tried, and missing content files are skipped.
            for (int i = 0; i < 10; i++)
            {
               // Loop per contentXX.cfg

               File fc = new File(String.format(contentcfgpath, i, i));

               if (fc.exists() && fc.isFile())
               {
                  // Each content cfg is backed up and repaired before the values are copied into
                  // it, so its own misplaced lines land in [Server] first.
                  idol.checkcfg(fc.getAbsolutePath());

                  for (String sKey : sKeys)
                  {
                     if (hash.containsKey(sKey))
                     {
                        // Replaces an existing line in [Server], or inserts one just after the
                        // header when the key is absent.
                        idol.setConfigProperty(fc.getAbsolutePath(), "Server",
                           sKey, hash.get(sKey));
                     }
                  }
               }
            }
         }

         // Shown after all files are written, so the dialog never blocks an edit.
         if (idol.needReindex)
            idol.showMessage(DEF_REINDEX_MSG, PROJ);
            
         // Closing flushes and releases the log before the explicit exit with status 0.
         try {
            if (idol.pwLog != null) {
                idol.pwLog.close();
                idol.fstreamLog.close();
             }
            } catch(IOException e)
            {           }
         System.exit(0);
       }
      catch (Exception e)    
      {
         // Any exception from the steps above is logged and its stack trace printed, and main then
         // returns without calling System.exit.
         idol.logit(e.getMessage());
         e.printStackTrace();
      }
   }

// Initialize for Idol cfg

   public boolean initIdolcheckcfg(String[] args)
   {
      // Default pause in milliseconds, used when the third argument is missing or not a number.
      int iSleep = 1000;
      boolean ret = true;

      int argIdx = 0;
      // At least one argument is required; an empty array throws here, and main's catch reports
      // it.
      dsHome = args[argIdx++];

      dsHome = dsHome.trim();

      // backup dir parameter added to specify where files are backup before updating.

      try
      {
         backupDir = args[argIdx++];
         backupDir = backupDir.trim();

         // Splits on "/" and joins the parts with File.separator; the result is not used.
         StringTokenizer stz = new StringTokenizer(backupDir, "/");
         String sDir = "";

         if (stz.hasMoreTokens())
            sDir = stz.nextToken();

         while (stz.hasMoreTokens())
            sDir = sDir + File.separator + stz.nextToken();
      } catch (Exception e2)
      {
         // The log file is not open yet at this point, so this message reaches the console only.
         logit("initIdolcheckcfg backupDir: " + e2.getMessage());
         backupDir = "backup" + File.separator + PROJ;
      }

      try {
         // Optional third argument: the pause in milliseconds before the cfg is read.
         iSleep = Integer.parseInt(args[argIdx++]);
      } catch (Exception e) {
         logit("initIdolcheckcfg: " + e.getMessage());
         iSleep = 1000; // same default
      }

     
      // An argument made only of spaces trims to empty and fails here.
      if (dsHome == null || dsHome.length() == 0)
      {
         logit("Invalid DS Home argument " + dsHome);
      
         return false;
      }

      File fDS = new File(dsHome);

      if (!fDS.exists() || !fDS.isDirectory())
      {
         logit("Invalid DS Home " + dsHome);
      
         return false;
      }

      // For dsHome /opt/ds this gives idolcfgpath /opt/ds/IDOLServer/IDOL/AutonomyIDOLServer.cfg;
      // the separator is the platform's own.
      idolHome = dsHome + File.separator + IDOLServer;
      dishpath = idolHome + File.separator + DISH;
      idolpath = idolHome + File.separator + IDOL;
      fsfpath = idolHome + File.separator + FSF;
      // contentpath keeps its %d placeholder; it is filled per index only when the content paths
      // are formatted.
      contentpath = idolHome + File.separator + CONTENT;

      dishcfgpath = dishpath + File.separator + DISH_CFG;
      idolcfgpath = idolpath + File.separator + IDOL_CFG;
      fsfcfgpath = fsfpath + File.separator + FSF_CFG;
      contentcfgpath = contentpath + File.separator + CONTENT_CFG;

      // Log, write to the logs folder of the DS home

      if (!ret)
         return ret;

      try {
         // FileWriter does not create the logs folder and truncates an existing log; if it fails,
         // pwLog stays null and logging goes to the console only.
         fstreamLog = new FileWriter(dsHome + File.separator + "logs" + File.separator + PROJ
            + ".log");
         // Autoflush makes each println reach the file at once.
         pwLog = new PrintWriter(new BufferedWriter(fstreamLog), true);
         pwLog.flush();
      } catch (Exception e) {
         logit("Logger exception");
      }

      // Sleep

      try {
         logit("Wait ....");
         Thread.sleep(iSleep);
      } catch (InterruptedException e) {
         logit("Sleep time exception");
      }

      // Number of Servers activated in IDOLServer

      String intstr = getConfigProperty(idolcfgpath,
         "DistributionIDOLServers", "Number");

      // getConfigProperty also returns null when the main cfg cannot be read, so a missing file
      // leaves instances at 1 and is rejected just below.
      if (intstr == null)
         instances = 1;
      else
      {
         try {
            // A parse failure keeps the earlier value, which is 1 unless an earlier call in the
            // same run changed it.
            instances = Integer.parseInt(intstr);
         } catch (Exception e) {
         }
      }

      // Verify cfg

      File fidolcfg = new File(idolcfgpath);

      // The main cfg must exist as a regular file; otherwise the call fails and main exits with
      // status 1.
      if (fidolcfg.exists() && fidolcfg.isFile())
      {
         logit("Idol Cfg    \t" + fidolcfg.getAbsolutePath());

         // Only logs which content cfgs exist; main formats and checks the same paths again.
         for (int i = 0; i < 10; i++)
         {
            // Loop per contentXX.cfg

            File fc = new File(String.format(contentcfgpath, i, i));

            if (fc.exists() && fc.isFile())
               logit("Content cfg \t" + fc.getAbsolutePath());
         }
      }
      else
         return false;

      return ret;
   }

//-----------------------------------

   private Vector<String> checkcfg(String cfgFile)
   {
      logit("checkcfg: start - " + cfgFile);

      // A failed backup is logged but does not stop the repair.
      backupFile(cfgFile);
      // The file on disk is already rewritten without the extra lines when this returns; null
      // means none were found or the rewrite failed.
      Vector<String> vParms = findAndRemoveMisplacedParameters(cfgFile);

      if (vParms == null || vParms.size() == 0)
      {
         logit(" The Idol cfg is ok."); 
      }
      else
      {
         logit(" Found misplaced server parameters. Moving them to [Server] section...");

         // Removed lines with no '=' are not written back anywhere.
         for (int i = 0; i < vParms.size(); i++)
         {
            String val = vParms.elementAt(i);
            int iEQ = val.indexOf("=");

            if (iEQ != -1)
            {
               // Split at the first '=', so "TermSize=30" gives key TermSize and value 30, and a
               // value that itself contains '=' is kept whole.
               String key = val.substring(0, iEQ);
               String value = val.substring(iEQ + 1);

               logit("Updating [" + key + "][" + value + "]");

               // if not yet in the Server section, add it

               if (!hasLine(cfgFile, "Server", val))
               {
                  // hasLine above looks for the whole key=value text; if the key is already in
                  // [Server] with another value, addConfigProperty finds the key and refuses, so
                  // the existing value stays.
                  addConfigProperty(cfgFile, "Server", key, value);

                  if (key.equals("TermSize") && instances > 1)
                  {
                     logit(DEF_REINDEX_MSG);
                     needReindex = true;
                  }
               }
            }
         }
      }

      logit("checkcfg: done.");
      
      // main ignores this result; it is returned for callers that need the list.
      return vParms;
   }

   /**
    * Inserts target=newValue on the line right after the first line starting with [sect]; returns
    * true only when that header was found.
    */
   private boolean addConfigProperty(String fName, String sect, String target, String newValue)
   {
      if (fName == null || fName.length() == 0)
      {
         logit("IdolToolImpl.addConfigProperty: Invalid parameter.");
         return false;
      }

      boolean rv = false;

      // A line in the section that merely starts with target counts as present, so no second copy
      // is written.
      if (hasLine(fName, sect, target))
      {
         logit("IdolToolImpl.addConfigProperty: parameter already exists - use setconfig.");
         return false;
      }

      try
      {
         // Rewrite pattern: copy to .bak, delete the original, then stream the .bak back into a
         // fresh file of the original name; if the section is absent, the file is rewritten
         // unchanged and false is returned.
         File f = new File(fName);
         File fb = new File(fName + ".bak");
         // Create backup
         if (fb.exists())
            fb.delete();

         copyFile(f, fb);
         f.delete();

         PrintWriter fw = null;
         BufferedReader br = null;

         String srow = null;

         br = new BufferedReader(new InputStreamReader(new FileInputStream(fName + ".bak"),
            "UTF-8"));
         fw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fName), "UTF-8"), true);

         // Copy over old file

         // States. 0: looking for section, 1: section found

         int status = 0;

         while ((srow = br.readLine()) != null)
         {
            switch (status)
            {
               case 0:
                  if (srow.startsWith("[" + sect + "]"))
                  {
                     // Section found, but param missing. Add it here.

                     fw.println(srow);
                     fw.println(target + "=" + newValue);
                     status = 1;
                     rv = true;
                  }
                  else
                  {
                     fw.println(srow);
                  }
                  continue;

               case 1:
                     fw.println(srow);
                  break;
            }
         }

         br.close();
         fw.close();
      }
      catch (Exception e)
      {
         // This path prints to the console only, not to the log file.
         System.out.println("IdolToolImpl.setConfigProperty: Caught Exception: " + e.getMessage());
         return false;
      }

      return rv;
   }

   /**
    * Chooses by presence: an existing key is replaced in place, and a missing one is inserted
    * after the section header.
    */
   public boolean setConfigProperty(String fName, String sect, String target, String newValue)
   {
      if (hasLine(fName, sect, target))
         return setConfigProperty(fName, sect, target, newValue, false);
      else
         return addConfigProperty(fName, sect, target, newValue);
   }

   /**
    * Replaces the first line in the section that starts with target=, keeping the key text and
    * swapping the value; with append true, a missing key is written just before the next section
    * header. Returns true only when a line was written, so append cannot add to a section that
    * runs to the end of the file.
    */
   public boolean setConfigProperty(String fName, String sect, String target, String newValue,
      boolean append)
   {
      if (fName == null || fName.length() == 0)
      {
         logit("IdolToolImpl.setConfigProperty: Invalid parameter.");
         return false;
      }

      boolean rv = false;

      try
      {
         File f = new File(fName);
         File fb = new File(fName + ".bak");
         // Create backup
         if (fb.exists())
            fb.delete();

         copyFile(f, fb);
         f.delete();

         PrintWriter fw = null;
         BufferedReader br = null;

         String srow = null;
         String sKey = null;
         String sValue = null;

         br = new BufferedReader(new InputStreamReader(new FileInputStream(fName + ".bak"),
            "UTF-8"));
         fw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fName), "UTF-8"), true);

         // Copy over old file

         // States. 0: looking for section, 1: in section, 2: done

         int status = 0;

         while ((srow = br.readLine()) != null)
         {
            switch (status)
            {
               case 0:
                  if (srow.startsWith("[" + sect + "]"))
                     status = 1;

                  fw.println(srow);
                  break;

               case 1:
                  if (srow.startsWith("[") && sect != null)
                  {
                     if (append)
                     {
                        fw.println(target + "=" + newValue);
                        // A line holding one space separates the added line from the next section
                        // header.
                        fw.println(" ");
                        rv = true;
                     }

                     fw.println(srow);
                     status = 2;
                     break;
                  }

                  if (srow.startsWith(target + "="))
                  {
                     // Keeps "target=" exactly as read, so "TermSize=10" with newValue 30 becomes
                     // "TermSize=30".
                     sKey = srow.substring(0, target.length() + 1);

                     // A null value writes the key with nothing after the '='.
                     if (newValue != null)
                        sValue = newValue;
                     else
                        sValue = "";

                     fw.println(sKey + sValue);
                     status = 2;
                     rv = true;
                     break;
                  }

                  fw.println(srow);
                  break;

               case 2:
                  fw.println(srow);
                  break;
               }
         }

         br.close();
         fw.close();
      }
      catch (Exception e)
      {
         System.out.println("IdolToolImpl.setConfigProperty: Caught Exception: " + e.getMessage());
         return false;
      }

      return rv;
   }

   /**
    * Removes the parameter lines that follow the distributed architecture marker before the next
    * section. 
    * 
    * @return List of the parameters removed, or null if none were found or on error.
    */

   private Vector<String> findAndRemoveMisplacedParameters(String fName)
   {
      // The lines collected here are left out of the rewritten file and returned to the caller.
      Vector<String> vExtras = new Vector<String>();

      try
      {
         PrintWriter fw = null;
         BufferedReader br = null;

         String srow = null;

         // The filtered copy is written to .new and swapped in by two renames; the .bak file
         // written here replaces any earlier one.
         String fn = fName + ".new";
         File fnew = new File(fn);
         if (fnew.exists())
            fnew.delete();

         // Copy over new file

         br = new BufferedReader(new InputStreamReader(new FileInputStream(fName), "UTF-8"));
         fw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fn), "UTF-8"), true);

         // States. 0: looking Distributed Section, 1: Distributed Section, 2: other part

         int status = 0;

         while ((srow = br.readLine()) != null)
         {
            switch (status)
            {
               case 0:
                  // The marker line itself is copied, and so is everything before it.
                  if (srow.startsWith("//END:DISTRIBUTED_ARCHITECTURE"))
                     status = 1;
                  break;

               case 1:
                  // For the lines "//END:DISTRIBUTED_ARCHITECTURE", "", "TermSize=30", "[Server]",
                  // only TermSize=30 is collected; the blank line, the comment and the header stay
                  // in the file.
                  if (srow.startsWith("["))
                     status = 2;
                  else if (srow.length() == 0 || srow.startsWith("//"))
                     ;
                  else
                  {
                     vExtras.addElement(srow);
                     continue;	// don't add them to file.
                  }
            }

            fw.println(srow);
         }

         br.close();
         fw.close();

         // Replace the file with the new one

         File f = new File(fName);
         File fb = new File(fName + ".bak");

         if (fb.exists())
            fb.delete();

         // If the first rename fails, the original is untouched; if the second fails, the original
         // content now sits in the .bak file.
         if (f.renameTo(fb))
         {
            if (!fnew.renameTo(new File(fName)))
            {
               logit("PatchIdol findAndRemoveMisplacedParameters: Error renaming to new: " + fName);
               return null;
            }
         }
         else
         {
            logit("PatchIdol findAndRemoveMisplacedParameters: Error renaming to backup: "
               + fb.getName());
            return null;
         }

         // An empty list is reported as null, the same as an error, and checkcfg treats both as a
         // cfg needing no change.
         if (vExtras.size() != 0)
            return vExtras;
      }
      catch (Exception e)
      {
         logit("PatchIdol findAndRemoveMisplacedParameters: Caught Exception: " + e.getMessage());
         return null;
      }

      return null;
   }

   /**
    * Gets the value for a parameter within a section. The section is the title minus the brackets
    * ([Server]). If section is null, every line is checked. If the value is missing, a null string
    * is returned. If paramKey is null or the section is missing, null is returned.
    * 
    * @param section
    *           If null, checks every line.
    * @param paramKey
    *           If null, returns null.
    */

   private String getConfigProperty(String fName, String section, String paramKey)
   {
      if (fName == null || fName.length() == 0 || paramKey == null || paramKey.length() == 0)
      {
         logit("IdolToolImpl.getConfigProperty: Invalid parameter.");
         return null;
      }

      String value = null;

      try
      {
         BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fName),
            "UTF-8"));

         String srow = null;

         // States. 0: looking for section, 1: found section

         int status = 0;

         // With no section, matching starts at the first line and runs to the end of the file.
         if (section == null)
            status = 1;

         while ((srow = br.readLine()) != null)
         {
            // Comment lines are skipped in both states, so a commented header or key never
            // matches.
            if (srow.startsWith("//"))
               continue;

            switch (status)
            {
               case 0:
                  if (srow.startsWith("[" + section + "]"))
                     status = 1;
                  break;

               case 1:
                  // Returns the raw text after the first "key=", untrimmed: "Number= 4" gives "
                  // 4", which Integer.parseInt rejects, so instances stays 1.
                  if (srow.startsWith(paramKey + "="))
                  {
                     value = srow.substring(paramKey.length() + 1);
                     br.close();
                     return value;
                  }

                  // Reaching the next section header without a match ends the search with null.
                  if (srow.startsWith("[") && section != null)
                  {
                     br.close();
                     return null;
                  }
                  break;
            }
         }

         br.close();
      }
      catch (Exception e)
      {
         // Read errors, including a missing file, print to the console and give null.
         System.out.println("IdolToolImpl.getConfigProperty: Caught Exception: " + e.getMessage());
         return null;
      }

      return value;
   }

   /**
    * True to comment out, false to uncomment. Only handles the first occurrence - use caution.
    * If section is null, every line is checked. If paramKey is null, the method returns false.
    */

   private boolean commentLine(String fName, boolean commentout, String section, String paramKey)
   {
      if (fName == null || fName.length() == 0)
      {
         logit("IdolToolImpl.commentLine: Invalid parameter.");
         return false;
      }

      if (paramKey == null)
      {
         logit("commentLine: Invalid parameter.");
         return false;
      }

      try
      {
         File f = new File(fName);
         File fb = new File(fName + ".bak");
         // Create backup
         if (fb.exists())
            fb.delete();

         copyFile(f, fb);
         f.delete();

         PrintWriter fw = null;
         BufferedReader br = null;

         String srow = null;

         br = new BufferedReader(new InputStreamReader(new FileInputStream(fName + ".bak"),
            "UTF-8"));
         fw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fName), "UTF-8"), true);

         // Copy over old file

         // States. 0: looking for section, 1: found section, 2: done

         int status = 0;

         if (section == null)
            status = 1;

         while ((srow = br.readLine()) != null)
         {
            switch (status)
            {
               case 0:
                  if (srow.startsWith("[" + section + "]"))
                     status = 1;

                  fw.println(srow);
                  break;

               case 1:
                  if (srow.startsWith("[") && section != null)
                  {
                     fw.println(srow);
                     status = 2;
                     break;
                  }
                  if (commentout)
                  {
                     // Prefix match: the first line in the section that starts with paramKey is
                     // prefixed with "//".
                     if (srow.startsWith(paramKey))
                     {
                        fw.println("//" + srow);
                        status = 2;
                        break;
                     }
                  }
                  else
                  {
                     if (srow.startsWith("//" + paramKey))
                     {
                        // Uncommenting drops the first two characters, the "//" matched just
                        // above.
                        fw.println(srow.substring(2));
                        status = 2;
                        break;
                     }
                  }

                  fw.println(srow);
                  break;

               case 2:
                  fw.println(srow);
                  break;
               }
         }

         br.close();
         fw.close();
      }
      catch (Exception e)
      {
         System.out.println("IdolToolImpl.commentLine: Caught Exception: " + e.getMessage());
         return false;
      }

      // Returns true whenever the file was rewritten, whether or not a line matched.
      return true;
   }

   /**
    * Copies a file with the same name into the backup directory.
    * 
    * @return True if successful, false otherwise.
    */

   private boolean backupFile(String fName)
   {
      File fSrc = new File(fName);
      // The backup keeps only the file's simple name, so a rerun overwrites an earlier backup of
      // the same file; the content cfgs have distinct names and do not clash.
      File fDst = new File(fBackup.getAbsolutePath() + File.separator + fSrc.getName());

      try
      {
         copyFile(fSrc, fDst);
         logit("Backed up file to " + fDst.getAbsolutePath());
      }
      catch (IOException e)
      {
         logit("Failed to backup " + fSrc.getAbsolutePath() + " to " + fDst.getAbsolutePath());
         return false;
      }

      return true;
   }

   /**
    * Copies in 2048-byte blocks; an existing destination is overwritten.
    */
   private void copyFile(File src, File dst) throws IOException
   {
      InputStream in = new FileInputStream(src);
      OutputStream out = new FileOutputStream(dst);

      // Transfer bytes from in to out
      byte[] buf = new byte[2048];
      int len;
      // read returns -1 at the end of the stream, which stops the loop.
      while ((len = in.read(buf)) > 0)
      {
         out.write(buf, 0, len);
      }
      in.close();
      out.close();

      // Check if need to be executable
      String dstName = dst.getName();
      // Only names ending in .exe, .dll or .so are made executable, and for all users; the .cfg
      // files copied here never match.
      if (dstName.endsWith(".exe") || dstName.endsWith(".dll") || dstName.endsWith(".so"))
         dst.setExecutable(true, false);
   }

   /**
    * Check if the value exists within a section. The section is the title minus the brackets
    * ([Server]). If section is null, checks every line. If paramKey is null, returns false.
    * 
    * @param section
    *           If null, checks every line.
    */

   private boolean hasLine(String fName, String section, String paramKey)
   {
      // Reading stops at the first match or at the next section header, so only the first matching
      // section is examined.
      if (fName == null || fName.length() == 0)
      {
         logit("IdolToolImpl.hasLine: Invalid parameter.");
         return false;
      }

      boolean bFound = false;

      if (paramKey == null)
      {
         logit("hasLine: Invalid parameter.");
         return false;
      }

      try
      {
         File fn = new File(fName);
         // A missing file gives false, so setConfigProperty then takes the add path.
         if (!fn.exists())
         {
            logit("hasLine: cfg file not found.");
            return false;
         }

         BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fName),
            "UTF-8"));

         String srow = null;

         // States. 0: looking for section, 1: found section, 2: done

         int status = 0;

         if (section == null)
            status = 1;

         while ((srow = br.readLine()) != null)
         {
            switch (status)
            {
               case 0:
                  if (srow.startsWith("[" + section + "]"))
                     status = 1;
                  break;

               case 1:
                  if (srow.startsWith("[") && section != null)
                  {
                     bFound = false;
                     status = 2;
                     break;
                  }

                  // Prefix match: paramKey "TermSize" matches "TermSize=30", and a key=value
                  // argument matches only that exact value at the start of a line.
                  if (srow.startsWith(paramKey))
                  {
                     bFound = true;
                     status = 2;
                  }
                  break;
            }
            if (status == 2)
               break;
         }
         br.close();
      }
      catch (Exception e)
      {
         System.out.println("IdolToolImpl.hasLine: Caught Exception: " + e.getMessage());
         return false;
      }

      return bFound;
   }

   /**
    * Always prints to the console, and also to the log file, with a yyyy/MM/dd HH:mm:ss prefix,
    * once it is open.
    */
   private void logit(String txt)
   {
      System.out.println(txt);
      // Log to file

      if (pwLog != null)
         pwLog.println(dateFormat.format(new Date()) + " " + txt);
   }

   /**
    * Shows an information dialog with no parent window.
    */
   private void showMessage(String mess, String title) {
      showMessage(mess, title, JOptionPane.INFORMATION_MESSAGE);
   }

   private void showMessage(String mess, String title, int style) {
      // The dialog is modal and returns only after the user closes it; without a display it throws
      // HeadlessException, which main's catch handles.
      JOptionPane.showMessageDialog(null, mess, title, style);
   }
}
