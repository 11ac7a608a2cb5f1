package lanrinex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LanriNex {
    
    String filename=null;

    public LanriNex() throws IOException {
         frame.setVisible(true);
         
         File f = new File(System.getProperty("user.home")+"/.lanriNex.conf");
         // A missing config file is created holding the default command, so the read below always
         // finds a file.
         if(!f.exists()){
             f.createNewFile();
             try(FileWriter fw = new FileWriter(f);){
                 fw.write("youtube-dl");
             }
         }
         try(FileReader r = new FileReader(f);){
             BufferedReader br = new BufferedReader(r);
             // Only the first line of the config file is used as the youtube-dl command. An empty
             // file gives the default command.
             youtubedl=java.util.Objects.requireNonNullElse(br.readLine(), "youtube-dl");
         }
    }
     /**
      * Field initializers run before the constructor body, so frame already exists when the body
      * shows it; the frame receives this before construction completes.
      */
     NewJFrame frame = new NewJFrame(this);
     static String youtubedl="youtube-dl";

    /**
     * @param args the command line arguments
     * @throws java.io.IOException
     */
    public static void main(String[] args) throws IOException {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel.
         */
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(NewJFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        new LanriNex();
    }
    
    
    public void getTitle(String url){
        filename=null;
        Thread t = new GetTitle(url);
        t.setName("ntw");
        t.start();
    }
    
    private class GetTitle extends Thread{
        private String url;
        public GetTitle(String url){
            this.url=url;
        }
        @Override
        public void run() {
            try {
                Process p = new ProcessBuilder(youtubedl, "--get-filename", url.trim()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
                try(InputStream inputStream = p.getInputStream()){
                    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                    String s;
                    while((s=r.readLine())!=null){
                        System.out.println("Filename = "+s);
                        // Each output line overwrites filename, so the last line wins. With no
                        // output, filename stays null.
                        LanriNex.this.filename=s;
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(LanriNex.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            // Runs once output ends, including after an IOException.
            frame.chooseFilename(url,filename);
        }

        
    }
    
    /**
     * Blocks the calling thread until youtube-dl closes its output.
     */
    public void download(String url,String name){
        System.out.println("dl"+Thread.currentThread().getName());
        frame.jProgressBar1.setEnabled(true);
        frame.jProgressBar1.setMaximum(1000);
        frame.jProgressBar1.setMinimum(0);
        frame.jProgressBar1.setValue(0);
        frame.jProgressBar1.setIndeterminate(true);
        
        
        boolean first=true;
        
        try {
            ProcessBuilder pb = new ProcessBuilder(youtubedl, "-o", name, url.trim());
            pb.redirectError(ProcessBuilder.Redirect.INHERIT);
            Process p = pb.start();
            
            try(InputStream inputStream = p.getInputStream()){
                BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                String s;
                while((s=r.readLine())!=null){
                    System.out.println(s);
                    if(s.startsWith("[download]")) {
                        s=s.substring("[download]".length()).trim();
                        System.out.println(s);
                        // Only lines starting with a decimal percent count as progress. The first
                        // one switches the bar from indeterminate to determinate.
                        if(s.matches("[0-9]+\\.[0-9]+%.*")){
                            if(first){
                                frame.jProgressBar1.setIndeterminate(false);
                                first=false;
                            }
                            String percent=s.substring(0, s.indexOf("%"));
                            System.out.println("match");
                            // Scales percent to the 0–1000 bar range, e.g. "45.3" becomes 453.
                            frame.jProgressBar1.setValue((int)(Float.parseFloat(percent)*10));

                            String eta=s.substring(s.indexOf("ETA")+"ETA".length()).trim();
                            if(s.contains("ETA")) frame.jTextField2.setText(eta);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(LanriNex.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        frame.jProgressBar1.setEnabled(false);
        
        frame.reEnable();
    }
}
