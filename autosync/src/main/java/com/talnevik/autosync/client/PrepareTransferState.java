/*
 * Client state that answers the server's requests while a transfer is set up. When asked, it
 * returns the current rule's definition. On a file-descriptor request it starts a background
 * FileScanner, which scans the rule's files once and sends them to the server in batches. A
 * sync-done or restore-done reply ends the task successfully, and close stops the scanner.
 */
package com.talnevik.autosync.client;

import com.talnevik.autosync.StatefulFileDesc;
import com.talnevik.autosync.SyncRule;
import com.talnevik.autosync.proto.FileDescMsg;
import com.talnevik.autosync.proto.GetFileDescMsg;
import com.talnevik.autosync.proto.GetRuleDefMsg;
import com.talnevik.autosync.proto.RestoreDoneMsg;
import com.talnevik.autosync.proto.RuleDefMsg;
import com.talnevik.autosync.proto.SyncDoneMsg;
import com.talnevik.toolkit.AbstractWorker;

import java.nio.channels.ClosedByInterruptException;
import java.util.Iterator;
import java.util.List;

/**
 * 获取文件变更列表，并发给服务器
 *
 */
public class PrepareTransferState<T extends AbstractSyncTask> extends ClientState<T> {
   /**
    * Evaluates to 64 descriptors per FileDescMsg.
    */
   private static final int FILE_DESC_BATCH_SIZE = 512 / 8;

   /**
    * Created during construction. Field initializers run after the ClientState constructor
    * returns, so ctx must already be set by then.
    */
   private FileScanner fileScanner = new FileScanner();

   public PrepareTransferState(T task) {
      super(task);
   }

   @Override
   public void onUnknownRule(GetRuleDefMsg msg) {
      SyncRule rule = ctx.getRule();
      if (rule.id == msg.ruleId) {
         RuleDefMsg ruleDefMsg = new RuleDefMsg(ClientUtil.getCommonProtocol(ctx.srv));
         ruleDefMsg.ruleId = rule.id;
         ruleDefMsg.ruleName = rule.name;
         ruleDefMsg.ruleVersion = rule.version;
         ruleDefMsg.dirPath = rule.serverDir;
         ruleDefMsg.syncMode = rule.syncMode;
         ruleDefMsg.reliableMasterModTime = rule.reliableClientModTime;
         ruleDefMsg.excludeHidden = rule.excludeHidden;
         ruleDefMsg.excludeNames = rule.excludeNames;
         ctx.send(ruleDefMsg);
      } else {
         // A request for any rule other than the context's own ends the task with a null error.
         ctx.onError(null);
      }
   }

   @Override
   public void getFileDescriptors(GetFileDescMsg msg) {
      fileScanner.start(msg.caseSensitiveOrder);
   }

   private void sendFileDescriptorBatch(StatefulFileDesc[] files, boolean hasMore) {
      FileDescMsg msg = new FileDescMsg();
      msg.ruleId =ctx.getRule().id;
      msg.hasMore = hasMore;
      msg.files = files;
      ctx.send(msg);
   }

   @Override
   public void onSyncDone(SyncDoneMsg msg) {
      ctx.onSuccess(true);
   }

   @Override
   public void onRestoreDone(RestoreDoneMsg msg) {
      ctx.onSuccess(true);
   }

   @Override
   public void close() {
      fileScanner.stop(true);
   }

   private class FileScanner extends AbstractWorker {
      private Iterator<StatefulFileDesc> fileIter;
      private int remaining;
      private boolean caseSensitive;

      public FileScanner() {
         super(ctx.getRule().name);
      }

      private void start(boolean caseSensitive) {
         this.caseSensitive = caseSensitive;
         start();
      }

      @Override
      protected void onStart() throws Exception {
         super.onStart();

         // The full list is built once, before any batch is sent. remaining and fileIter then
         // track progress through it.
         List<StatefulFileDesc> files = ctx.scanFiles(caseSensitive);
         this.remaining = files.size();
         this.fileIter = files.iterator();
      }

      @Override
      protected boolean doWork() {
         // Example: 130 files give batches of 64, 64 and 2, with hasMore true, true and false.
         // With no files, count is 0 and a single empty batch with hasMore false is still sent.
         int count = Math.min(remaining, FILE_DESC_BATCH_SIZE);
         StatefulFileDesc[] batch = new StatefulFileDesc[count];
         for (int i = 0; i < count; i++, remaining--) {
            batch[i] = fileIter.next();
         }
         boolean hasMore = remaining > 0;
         sendFileDescriptorBatch(batch, hasMore);
         return hasMore;
      }

      @Override
      protected void onError(Throwable t) {
         // A channel closed by an interrupt goes to onInterrupt rather than being reported to ctx
         // as a failure.
         if (t instanceof ClosedByInterruptException) {
            onInterrupt(t);
         } else {
            super.onError(t);
            ctx.onError(t);
         }
      }
   }
}
