/*
 * Downloads a set of files from a server over an IProtocol transport and writes them under
 * configPath_. BFTP_start connects and sends a session request, then calls BFTP_process, which
 * answers frames until END. It then reads a length-prefixed listing into receiveFileData and calls
 * BFTP_process again; there, STORE and DATA frames are passed to BFTP_recvFileData, which appends
 * them to files. Finally it reads five trailing bytes and disconnects. mBFTP (timeout and frame
 * size), currentFileName and fileOutputStream are shared across these calls. setTransport must be
 * called before BFTP_start.
 */
package com.veldenia.zpossharedlib.connectivity;

import com.veldenia.zposlogerapi.ZLog;
import com.veldenia.zpossharedlib.exception.MappException;
import com.veldenia.zpossharedlib.utils.MappStringNotifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class BFTPClient {
	
	/**
	 * Must be set through setTransport before BFTP_start, which otherwise throws MappException.
	 */
	private IProtocol transport_;
	/**
	 * Stays open across DATA chunks of one file; it is set to null when the file name changes, so
	 * the next chunk opens a new file.
	 */
	private FileOutputStream fileOutputStream = null;
	private MappStringNotifier stringNotifier = null;
	private String currentFileName = null;
	/**
	 * Keyed by the file names in the server listing; a repeated name replaces the earlier entry.
	 * It drives progress text and the result codes of BFTP_start.
	 */
	private Map<String, DataToStore> receiveFileData = new HashMap<String, DataToStore>();
	final String TAG = this.getClass().getSimpleName();

		
	String clientId_;
	Integer revision_;
	String configPath_;
	
	public BFTPClient(String clientId, Integer revision, String configPath) {
		clientId_ = clientId;
		revision_ = revision;
		configPath_ = configPath;
	}
	
	public void setTransport(IProtocol protocol)
	{
		transport_ = protocol;
	}
		
	public void setStringNotifier(MappStringNotifier notifier) {
			this.stringNotifier = notifier;
	}
	
	
	private void setNotification(String strNotification)
	{
		
		if (null!=this.stringNotifier)
			this.stringNotifier.setString(strNotification);
			
	}
	
	/**
	 * Chunks for names absent from the listing are still written, but they produce no progress
	 * notification.
	 */
	private void notifyProgressDownload(String fileName, int recievedSize)
	{
		//еще раз проверим является ли данный файл для загрузки
		if (this.receiveFileData.containsKey(fileName))
		{
			DataToStore dts = receiveFileData.get(fileName);
			this.setNotification(dts.update(recievedSize)); 
		}
	}

	/**
	 * Returns 0, 655361 when the listing is empty, or 655362 when it holds only "info". Any
	 * exception is rethrown as MappException with code 1, and the transport is disconnected
	 * whatever the outcome.
	 */
	public int BFTP_start() throws MappException
	{
		int result = 0;
		
		try {
			String appName = "mAPP";
			if (null==transport_)
				throw new MappException(1, "Незадан транспорт для протокола BFTP!");
			//сначала создадим контекст
			mBFTP = new BFTP_context(); 
			this.setNotification("Подключение к серверу конфигураций...");
			//попытаемся подключиться к серверу
			transport_.connect(15000);
			//1. Отправка запроса на начало сессии
	        ByteBuffer bb = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
	        bb.put("BFTPSESSION".getBytes());
	        bb.put((byte)1);
	        bb.put((byte)0);
	        bb.put(this.clientId_.getBytes());
	        // clientId_ may be at most 21 characters; a longer one gives a negative array size,
	        // and the exception ends the session.
	        byte[] idPad = new byte[21-this.clientId_.length()];
	        bb.put(idPad);
	        bb.put(appName.getBytes());
	        // "mAPP" has 4 characters, so 17 zero bytes follow it.
	        byte[] appPad = new byte[21-appName.length()];
	        bb.put(appPad);
	        bb.put((byte)0x03);
	        bb.put((byte)0x01);
	        // The revision is written big-endian even though bb is little-endian; for example, 258
	        // becomes 00 00 01 02.
	        ByteBuffer bbBE = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
        	bbBE.putInt(revision_);
	        bb.put(bbBE.array());
	        bb.put(BFTP_context.LIST);
	        
	        this.setNotification("Передача запроса");
	        transport_.send(bb.array(), 0, bb.position());
	        
	        //2. Получение LIST  информации о файле
	        setNotification("Ожидание списка файлов для загрузки");
	        this.BFTP_process();
	        
	        int listDataLen;
	        ByteBuffer buffer = ByteBuffer.allocate(1024);
	        ByteArrayOutputStream outByteStream = new ByteArrayOutputStream(4);
	        //Получили файл листинга
	        transport_.receive(outByteStream, 4, mBFTP.rto);
	        buffer.put(outByteStream.toByteArray());
	        // allocate() gives big-endian order, so the first 4 received bytes are read as a
	        // big-endian length.
	        listDataLen = buffer.getInt(0);
	        // Without the reset, the 4 length bytes would stay in front of the listing data.
	        outByteStream.reset();
	        transport_.receive(outByteStream, listDataLen, mBFTP.rto);
	        ((Buffer) buffer).clear();							//очистим
	        byte[] listData = outByteStream.toByteArray();
	        buffer.put(listData);
	        
	        //содержимое файла листинга: размер (4 байта) + имя файла, завершенное нулем
	        String filename;
	        int pos = 0;
	        int fileSize = 0;
	        
	        // Each entry is a 4-byte big-endian size followed by a zero-terminated name, and a
	        // size of 0 ends the list. For example, 00 00 01 00 'a' 'b' 00 gives "ab" with 256
	        // bytes and advances pos by 7.
	        while(pos< listDataLen)
	        {
	        	filename = "";
	        	fileSize = buffer.getInt(pos);
	        	if (0 == fileSize)
	        		break;
	        	pos+=4;
	        	char nextChar;
	        	
	        	while(0!=(byte)buffer.get(pos))
	        	{
	        		nextChar = (char)buffer.get(pos);
	        		filename += nextChar;
	        		pos++;
	        	}
	        	
	        	ZLog.add(TAG, this.clientId_ + " -  " + filename + "," + fileSize + "byte(s)\n");
	        	// Skips the zero terminator so that pos lands on the next entry's size.
	        	pos++;
	        	
	        	receiveFileData.put(filename, new DataToStore(filename, fileSize));
	        }
        
	        //3. Обрабатываем список файлов для загрузки (пока что ничего не проверяем) 
	        BFTP_process();
	        //4. Считываем завершающие 5 байт
        	transport_.receive(outByteStream, 5, this.mBFTP.rto);
        	
        	if (this.receiveFileData.isEmpty()) //ошибка загрузки
        		result = 655361;
        	// Both checks can't hold at once, so at most one code is set.
        	if (this.receiveFileData.size()==1 && this.receiveFileData.containsKey("info"))
        		result = 655362;
		} catch (Exception e) {
			ZLog.add(TAG, "ERROR: ", e);
			throw new MappException(1, e.getMessage());
		}
		finally {
			// Runs on success and on failure, so the connection never outlives this call.
			if (null!=transport_)
				transport_.disconnect();
		}
			
		
        return result;
	}

	
	/**
	 * Created anew in each BFTP_start; BFTP_process reads rto and FrameSize from it, so it cannot
	 * run before BFTP_start.
	 */
	private BFTP_context mBFTP;
	/**
	 * Reads frames of a type byte and a 2-byte big-endian length, followed by the payload, and
	 * answers each with one status byte. Returns 1 on a transport failure, an unknown type, or a
	 * non-DATA frame inside STORE; returns 0 once END is acknowledged.
	 */
	private int BFTP_process() 
	{
		int baseFrameSize = 3;			//Стандартный размер пакета TYPE(1) + LENGTH(2)
		boolean ProcessCompleted = false;
		byte code;
		ByteBuffer packetBuffer = ByteBuffer.allocate(8192);
		ByteArrayOutputStream packetStream; 
		packetStream = new ByteArrayOutputStream();
				
		do  {
			packetStream.reset();
			if (0!=transport_.receive(packetStream, baseFrameSize, this.mBFTP.rto)) return 1;
			
			((Buffer) packetBuffer).clear();
			packetBuffer.put(packetStream.toByteArray(), 0, baseFrameSize);
			// FrameSize is a signed short, so the payload plus the 3-byte header must fit in
			// packetBuffer.
			mBFTP.FrameSize = packetBuffer.getShort(1);

			//Если длина сообщения не "пустая"
			if(mBFTP.FrameSize != 0)
			{
				packetStream.reset();
				if(0!=transport_.receive(packetStream, mBFTP.FrameSize, this.mBFTP.rto)) return 1;
				packetBuffer.put(packetStream.toByteArray(), 0, mBFTP.FrameSize);
			}
	
			code = packetBuffer.get(0);
			String filename;
			switch(code) 
			{
			
				case BFTP_context.LIST:
				{
					byte s = 2;
					// In a do-while loop, continue jumps to the !ProcessCompleted test, so the
					// next frame is read.
					if (0!=transport_.send(new byte[] {s})) return 1;  //Вернем sucsessfull/unsuccsessfull
					continue;
				}
				case BFTP_context.BEGIN:
				case BFTP_context.NOOP:
				{
					// The reply is 1 for an empty frame and -1 when a payload is present.
					byte s = -1;		
					if(packetBuffer.getShort(1) == 0) 
						s = 1;
					mBFTP.FrameSize = 0;

					if (0!=transport_.send(new byte[] {s})) return 1;  //Вернем sucsessfull/unsuccsessfull
					continue;
				}
			
				case BFTP_context.END:
				{
					byte s = -1;
					// The flag makes the loop test fail after the acknowledgement is sent.
					ProcessCompleted = true;
					if(packetBuffer.getShort(1) == 0) 
						s = 1;
					mBFTP.FrameSize = 0;

					if (0!=transport_.send(new byte[] {s})) return 1;  //Вернем sucsessfull/unsuccsessfull
					continue;
				}
				case BFTP_context.STORE:
				{
					// The STORE payload holds a 4-byte file size at buffer offset 3 and a
					// zero-terminated name at offset 7.
					filename = mBFTP.getCString(packetBuffer, 7);
					
					ZLog.add(TAG, "Storing file: " + filename + " ...\n");
					byte status;
					status = -1;
					// The declared length must equal the name plus 4 size bytes plus the
					// terminator; "cfg.xml" needs 12.
					if(packetBuffer.getShort(1) == (filename.length()+4+1))	//Вроде корректное имя файла
					{
						
						//таким образом я получучаю полный размер файла
						int fileSize = packetBuffer.getInt(3);
						status = 1;

					}
						
					if (0!=transport_.send(new byte[] {status})) return 1;  //Вернем sucsessfull/unsuccsessfull

					// Reads DATA frames until one has zero length, which marks the end of the
					// file. Each frame is acknowledged with the same status byte used for STORE.
					do {
						
						mBFTP.FrameSize = baseFrameSize;
						packetStream.reset();
						if (0!=transport_.receive(packetStream, mBFTP.FrameSize, this.mBFTP.rto)) return 1;
						((Buffer) packetBuffer).clear();
						packetBuffer.put(packetStream.toByteArray());

						// Any frame other than DATA inside a STORE aborts the whole session step.
						if (packetBuffer.get(0) != BFTP_context.DATA)
							return 1;

						mBFTP.FrameSize = packetBuffer.getShort(1);
						int fileChunkSize = mBFTP.FrameSize ;
						packetStream.reset();
						//Получение контейнера с данными файла
						if(mBFTP.FrameSize != 0)
						{
							if (0!=transport_.receive(packetStream, mBFTP.FrameSize, this.mBFTP.rto)) return 1;

						}
												
						if (0!=transport_.send(new byte[] {status})) return 1;  //Вернем sucsessfull/unsuccsessfull
						

						//Как решить вопрос нескольких одновременно обновляемых файлов????

						if (this.currentFileName==null || !this.currentFileName.equals(filename))
						{
							this.fileOutputStream=null;
							this.currentFileName = filename;
						}
							
						
							
						// The zero-length closing chunk is still passed on; it only flushes and
						// adds 0 to progress.
						this.BFTP_recvFileData(filename,packetStream, fileChunkSize);
						
						
					} while (mBFTP.FrameSize != 0);
					
					// Leaves only the switch; since ProcessCompleted is still false, the loop
					// reads the next frame.
					break;
				}
			
				default: return 1;
			}			

		} while (!ProcessCompleted);
		
		return 0;
	}

	/**
	 * Opens the file on the first chunk after a name change, reports progress, writes the chunk
	 * and flushes. Failures become a RuntimeException, which BFTP_start turns into a
	 * MappException.
	 */
	private void BFTP_recvFileData (String fileName,ByteArrayOutputStream streamArray, int bufferLen)
	{
		try
		{
	
			if(this.fileOutputStream==null) //First call
			{
					//open the file
				File file = new File(this.configPath_, fileName);
				// Rejects names that resolve outside configPath_, for example "../x".
				if (!isInsideConfigPath(file))
				{
					throw new IOException("File name is outside of config path: " + fileName);
				}
				if (!file.exists())
				{
					file.createNewFile();
				}
				
				// This FileOutputStream constructor truncates an existing file, so each download
				// replaces the old content.
				this.fileOutputStream = new FileOutputStream(file);
			}
			
			this.notifyProgressDownload(fileName, bufferLen);
			//размер буфера больше нуля
			if(bufferLen > 0)
			{
					streamArray.writeTo(this.fileOutputStream);
			}
			this.fileOutputStream.flush();
		}
		
		catch (Exception e)
		{
			ZLog.add(TAG, "ERROR fileOutputStream: ", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Canonical paths resolve ".." and links. The added separator stops "/data/cfg2/a" from
	 * matching the base "/data/cfg".
	 */
	private boolean isInsideConfigPath(File file) throws IOException
	{
		String base = new File(this.configPath_, ".").getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
	
	/**
	 * Holds the frame type codes, the receive timeout in milliseconds, and the length of the
	 * current frame.
	 */
	private class BFTP_context
	{
		  //!request type
		  public static final byte RETRIEVE = 0x02;
		  public static final byte STORE = 0x03;
		  public static final byte RENAME = 0x04;
		  public static final byte DEL = 0x05;
		  public static final byte LIST = 0x06;
		  public static final byte NOOP = 0x07;
		  public static final byte INFO = 0x08;
		  public static final byte DATA = 0x09;
		  public static final byte BEGIN =  0x0A;
		  public static final byte USER = 0x0B;
	  
		  public static final byte END=0x01;

		  //!Таймаут в мС
		  int rto = 30000;

		  ByteBuffer IoBuffer;              //!<Буферный массив
		  int FrameSize;             //!< Размер передаваемой цепочки байтов
		 
		  	public BFTP_context()
			{
				IoBuffer = ByteBuffer.allocate(8192);
			}
		
		  /**
		   * Reads bytes from bufferOffset until a zero byte and turns each byte into one char;
		   * without a terminator, it reads to the buffer end and throws.
		   */
		  public String getCString(ByteBuffer buffer, int bufferOffset)
		  {
			  String res = "";
			  char nextChar;
			  int pos = bufferOffset;
			  while(0!=(byte)buffer.get(pos))
          	  {
				nextChar = (char)buffer.get(pos);
      	        res += nextChar;
      	        pos++;
	          }
			  return res;
		  }
	}
	
	/**
	 * Tracks the bytes received for one listed file against the size given in the listing.
	 */
	private class DataToStore
    {
        String filename;
        int doneSize = 0;
        int totalSize;

        DataToStore( String filename, int totalSize)
        {
            this.filename = filename;
            this.totalSize = totalSize;
        }

        String update(int incDone)
        {
            // Adds every chunk length, so doneSize can exceed totalSize if the server sends more
            // bytes than it listed.
            this.doneSize += incDone;
            return this.toString();
        }

        @Override
        public String toString() {
        	return String.format("%s %d из %d байт", "Выполняется загрузка данных...", this.doneSize, this.totalSize);	
        }
    }

}
