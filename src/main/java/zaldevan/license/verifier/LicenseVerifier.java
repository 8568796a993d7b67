/*
 * Reads a license file, decrypts it into key/value entries, runs the validators those entries
 * name, posts the entries to a checker URL and logs a summary, all inside the singleton
 * constructor. initLicenseVerifier fixes the order: parseLicense fills licenseDataMap,
 * validatorClazzMap and the version and checksum fields, and every later step reads them. A
 * rejected license ends the constructor with an exception, so the holder's class initialization
 * and getInstance fail with it. After construction, callers run verifyDomain and
 * verifyChecksum(request) per request, and both depend on the state parseLicense left behind.
 */
package zaldevan.license.verifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;

import zaldevan.license.LicenseConfig;
import zaldevan.license.Logger;
import zaldevan.license.exception.ZaldevanLicenseException;
import zaldevan.license.utils.CipherUtils;
import zaldevan.license.utils.LicenseUtils;
import zaldevan.license.validator.ChecksumValidator;
import zaldevan.license.validator.DomainValidator;
import zaldevan.license.validator.HashKeyValidator;
import zaldevan.license.validator.LicenseValidator;

/**
 * ZaldeVan 라이센스 확인을 위한 클래스
 * 
 * 생성시 자동 실행
 * 1. parseLicense()
 *    - 라이센스 파일 읽기 및 복호화
 * 2. verifyLicense()
 *    - 라이센스 검증
 * 3. sendLicenseInfo() 
 *    - 라이센스 정보 전송 및 응답 검증
 * 4. showLicense() 
 *    - 라이센스 정보 로깅 출력
 * 등록된 도메인, Checksum 검증 결과를 위해 verified 수정 가능 boolean 추가
 * 
 * 단독으로 실행
 * 1. verifyDomain(request)
 *    - 등록된 도메인외의 서버에 대해 라이센스 체크
 * 2. verifyChecksum()
 *    - ZaldeVan 라이브러리에 대한 수정 여부 체크
 *    - 수정되거나 호환되지 않는 라이브러리가 있을 경우 에러 발생 
 * 3. verifyChecksum(request)
 *    - 메인 라이브러리 checksum 체크
 *    - 이때 기본적으로 localhost, 192.168.* 등 제외 도메인에 대해서는 체크하지 않음
 */
public class LicenseVerifier {
    
    // Logger 
    private static Logger logger = Logger.getLogger();
    
    // 참조 값들
    private String RESOURCE_PATH = "/zaldevan/license/verifier/PublicKey.ser" ;
    
    /**
     * Prefixes recognised at the start of license file lines. Each is stripped with replace, which
     * removes every occurrence in the line and not only the leading one.
     */
    private String PREFIX_VERSION = "VERSION:";
    private String PREFIX_LICENSE = "ONLINE:";
    private String PREFIX_CHECKSUM1 = "POWERS:";
    private String PREFIX_CHECKSUM2 = "ZALDEVAN:";
    /**
     * The value of this line is lowercased and used as the jar base name checked by
     * verifyChecksum().
     */
    private String PREFIX_ZALDEVAN_LICENSE = "LICENSE:";
    
    private String licenseFile;
    /**
     * Concatenation of the raw, still-encrypted ONLINE lines in file order; HashKeyValidator
     * checks this text, not the decrypted one.
     */
    private String licenseData;
    /**
     * Taken from the VERSION line; it is used in the logged banner and in the jar name built by
     * verifyChecksum(String).
     */
    private String licenserVersion;
    /**
     * Encrypted expected checksums. The POWERS value is used by verifyChecksum(String) and the
     * other by verifyChecksum(). If a prefix appears on several lines, the last line wins.
     */
    private String licenseChecksum1;
    private String licenseChecksum2;
    private String zaldevanLicenseJar;
    private String keyFile;
    
    // libPath
    private URL resource ;  
    
    /**
     * licenseDataMap holds every decrypted entry. validatorClazzMap holds the subset whose key
     * ends in "Validator": the key is a class name in the validator package and the value is
     * passed to that validator. Both are HashMaps, so validators run in no defined order.
     */
    private HashMap<String, String> licenseDataMap = null;
    private HashMap<String, String> validatorClazzMap = null;
    
    /**
     * Set to true by verifyChecksum() once the jar check passes or is skipped; the setter lets
     * other code override it.
     */
    boolean verified = false;
    
    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }



    /**
     * Holder idiom: the instance is built on the first call, and JVM class initialization ensures
     * that happens once even with concurrent callers.
     */
    public static LicenseVerifier getInstance() {
        return LicenseVerifierHolder.INSTANCE;
    }
    
    private static class LicenseVerifierHolder {
        private static final LicenseVerifier INSTANCE = new LicenseVerifier();
    }
    
    private LicenseVerifier() {  

        // Resolved relative to the class loader. If nothing is found, resource stays null and both
        // checksum methods skip their file checks.
        resource = getClass().getClassLoader().getResource("../lib");  
        
        initLicenseVerifier();
    }
    
    private LicenseVerifier(String libPath) {
        try {
            // A malformed path is only printed, which leaves resource null and disables the
            // checksum checks.
            resource = new URL("file:" + libPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initLicenseVerifier();
    }
    
    /**
     * The order matters: each step after parseLicense reads the maps and fields that parseLicense
     * sets.
     */
    private void initLicenseVerifier() {
        this.licenseFile = LicenseUtils.getProperty("zaldevan.license.file");
        this.keyFile = LicenseUtils.getProperty("zaldevan.license.key");
        
        parseLicense();

        verifyLicense();
        
        sendLicenseInfo();

        showLicense();
    }

    /**
     * 라이센스 정보 분석 및 기본값 검증
     */
    private void parseLicense() {
        
        // check  file
        if (licenseFile == null || keyFile ==null) {
            // Raised when either property is missing, before any file is opened.
            throw new ZaldevanLicenseException("license.properties file is not exist");
        } 
        
        File file = new File(licenseFile);
        
        FileReader fileReader = null;
        BufferedReader br = null;
        
        List<String> licenseDataList =  new ArrayList<String>();
        
        try {
    
            fileReader = new FileReader(file);
            br = new BufferedReader(fileReader);
            
            String line = null;
            
            // Each line is tested against every prefix independently. ONLINE lines accumulate in
            // file order, while the other prefixes keep only their latest value.
            while ((line = br.readLine()) != null) {
                if (line.startsWith(PREFIX_VERSION)) {
                    this.licenserVersion = line.replace(PREFIX_VERSION, "");
                } 
                
                if (line.startsWith(PREFIX_LICENSE)) {
                    licenseDataList.add(line.replace(PREFIX_LICENSE, ""));
                } 
                
                if (line.startsWith(PREFIX_CHECKSUM1)) { 
                    this.licenseChecksum1 = line.replace(PREFIX_CHECKSUM1, "");
                } 
                
                if (line.startsWith(PREFIX_CHECKSUM2)) { 
                    this.licenseChecksum2 = line.replace(PREFIX_CHECKSUM2, "");
                } 
                
                if (line.startsWith(PREFIX_ZALDEVAN_LICENSE)) { 
                    this.zaldevanLicenseJar = line.replace(PREFIX_ZALDEVAN_LICENSE, "").toLowerCase();
                } 
            }
            
        } catch (FileNotFoundException e) {
            throw new ZaldevanLicenseException("License file is not found. (" + licenseFile + ")");
        } catch (IOException e) {
            throw new ZaldevanLicenseException("License Parse Error. ");
        } finally {
            // Closing the BufferedReader also closes the FileReader, so the second close is
            // harmless; the empty catches keep a close failure from hiding the real result.
            try { if(br != null) br.close(); } catch (IOException e) {}
            try { if(fileReader != null) fileReader.close(); } catch (IOException e) {}
        }
        
        String license = "";
        try {
            
            String licenseData ="";
            
            for (String licenseKey : licenseDataList) {
                // A blank ONLINE line aborts parsing, but the catch below rewraps it as a decrypt
                // failure.
                if ("".equals(licenseKey.trim())) {
                    throw new ZaldevanLicenseException("License Data is Empty!");
                }
                
                licenseData += licenseKey;
                
                // Each chunk is decrypted on its own and the plaintexts are joined, so an entry
                // may span ONLINE lines only if the encryption split it that way.
                license += CipherUtils.decript(LicenseUtils.getKey(keyFile), licenseKey);
            }
                    
            logger.debug("licenseData: {}",  license);
            
            // Entries are separated by "@@" and each entry by ":". For example
            // "ClientId:C1@@DomainValidator:a.com,b.com@@Flag" gives ClientId=C1,
            // DomainValidator=a.com,b.com and Flag with an empty value. An entry with two or more
            // colons matches neither branch and is dropped.
            String[] licenseArray = StringUtils.delimitedListToStringArray(license, "@@");
            
            licenseDataMap = new HashMap<String, String>();
            validatorClazzMap = new HashMap<String, String>();
            
            for (String keys : licenseArray) {
                String[] attrs = StringUtils.delimitedListToStringArray(keys, ":");
                
                if (attrs.length == 2) {
                    licenseDataMap.put(attrs[0], attrs[1]);
                    logger.debug("[licenseData] {} : {}", attrs[0], attrs[1]);
                    
                    if (attrs[0].endsWith("Validator") ) {
                        validatorClazzMap.put(attrs[0], attrs[1]);
                    }
                } else if (attrs.length == 1) {
                    licenseDataMap.put(attrs[0],"");
                    logger.debug("[licenseData] {} : {}", attrs[0],"" );
                    
                    if (attrs[0].endsWith("Validator")  ) {
                        validatorClazzMap.put(attrs[0], "");
                    }                    
                }
            }
            
            this.licenseData = licenseData;
        
        } catch (Exception e) {
            e.printStackTrace();
            throw new ZaldevanLicenseException("License data decrypt failed.");
        }
                
    }
    
    /**
     * 라이센스 검증 실행
     */
    private void verifyLicense() {
        
        // Always runs first, on the concatenated encrypted text, whether or not the map names it.
        LicenseValidator hashKeyValidator = new HashKeyValidator();
        hashKeyValidator.setValue(this.licenseData);
        hashKeyValidator.verify();
        
        Iterator<String> iterator = validatorClazzMap.keySet().iterator();
        
        while (iterator.hasNext()) {
            String key = iterator.next();
            String className = "zaldevan.license.validator." + key;
            
            // DomainValidator needs an HTTP request, so it is left to verifyDomain.
            if ("DomainValidator".equals(key))
                continue;
            
            LicenseValidator validator = null;
            try {
                // Reflection needs a public no-arg class in the validator package. A missing or
                // non-instantiable class becomes "Validator Instance Error", while exceptions from
                // verify() below propagate unchanged.
                validator = getValidator(className);
            } catch (Exception e) {
                e.printStackTrace();
                throw new ZaldevanLicenseException("Validator Instance Error");
            }
    
            validator.setValue(validatorClazzMap.get(key));
            validator.verify();
        }
        
        // The jar checksum runs only after every validator has passed.
        verifyChecksum();
    }
    
    /**
     * ZaldeVan 라이브러리에 대한 수정 여부 체크 
     * 수정되거나 호환되지 않는 라이브러리가 있을 경우 에러 발생
     */
    public void verifyChecksum() {
        
        try {
            
            // When resource is null the file check is skipped, yet verified still becomes true.
            if (resource != null) {
                
                String libPath =  resource.getPath();
                
                logger.debug("Chcecksum resource path : {} ", libPath );
                                
                // For example, libPath "/app/lib" with the line "LICENSE:Foo-Lib" gives
                // "/app/lib/foo-lib.jar".
                File checkFile = new File(libPath + "/" + this.zaldevanLicenseJar + ".jar");
                
                // The expected checksum is decrypted with the key file and handed to
                // ChecksumValidator with the jar. Any exception here, including one from verify(),
                // is rewrapped as a decrypt failure.
                ChecksumValidator checksumValidator = new ChecksumValidator(checkFile, CipherUtils.decript(LicenseUtils.getKey(keyFile),  licenseChecksum2));
                checksumValidator.verify();
            }
            
            verified = true;
            
        } catch (Exception e) {
            e.printStackTrace();
            throw new ZaldevanLicenseException("License checksum decrypt failed.");
        }    
    }
    
    /**
     * ZaldeVan 라이브러리 중 메인 라이브러리에 대한 checksum 체크
     * 제외 도메인에서 요청된 경우에는 체크하지 않음
     */     
    public void verifyChecksum(String domain) {
        
        try {
            
            // Skipped when no library path is known or when the domain matches an ignore pattern.
            if (resource != null && shouldVerifyChecksum(domain)){

                logger.debug(licenseChecksum1);
                logger.debug(CipherUtils.decript(LicenseUtils.getKey(keyFile), licenseChecksum1));
                String libPath =  resource.getPath();
        
                // The main jar's name is a fixed prefix plus licenserVersion, so a wrong VERSION
                // line points at a file that does not exist.
                File checkFile = new File(libPath + "/opframework-" + licenserVersion + ".jar");
                
                ChecksumValidator checksumValidator = new ChecksumValidator(checkFile, CipherUtils.decript(LicenseUtils.getKey(keyFile), licenseChecksum1));
                checksumValidator.verify();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ZaldevanLicenseException("License checksum decrypt failed.");
        }
    }
    
    public void verifyChecksum(HttpServletRequest request) {
        // Uses the server name the request was addressed to, not the client's address.
        String domain = request.getServerName();
        verifyChecksum(domain);
    }
    
    /**
     * Validator Instance 반환
     * 
     * @param className
     * @return LicenseValidator
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     */
    private LicenseValidator getValidator(String className) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
            return (LicenseValidator) Class.forName(className).newInstance();
    }
    

    /**
     * 요청 도메인이 제외 도메인(localhost, 192.168.* 등)에 해당하지 않는 경우에만 checksum 검증
     */
    private boolean shouldVerifyChecksum(String requestDomain) {
                       
        logger.debug(licenseDataMap.get("DomainValidator"));
        
        AntPathMatcher pathMatcher = new AntPathMatcher();

        String[] checksumIgnoreDomains = StringUtils.delimitedListToStringArray(LicenseConfig.DEFAULT_DOMAINS, ",");
        
        for(String ignoreDomain : checksumIgnoreDomains) { 
            // The first match means "do not check", and the method returns false.
            if (pathMatcher.match(ignoreDomain,requestDomain)) 
                return false;
        }
        
        return true;
    }
    
    /**
     * 라이센스별 Domain 확인
     * 
     * @param request
     */
    public void verifyDomain(HttpServletRequest request) {
        
        // Only the DomainValidator entry is used. A license without one makes this method return
        // without any check.
        Iterator<String> iterator = validatorClazzMap.keySet().iterator();
        
        while (iterator.hasNext()) {
            String key = iterator.next();
            
            if (!"DomainValidator".equals(key))
                continue;
            
            LicenseValidator validator = null;
            try {
                validator = new DomainValidator(request, validatorClazzMap.get(key));
                validator.verify();
            } catch (Exception e) {
                // Failures from construction and from verify() alike are rewrapped as "Validator
                // Instance Error".
                e.printStackTrace();
                throw new ZaldevanLicenseException("Validator Instance Error");
            }
        }
     }   
    
    /**
     * 라이센스 정보 출력
     */
    public void showLicense()  {
        logger.info();
        logger.info("#############################################################  ");
        
        displayBanner();
        
        logger.info("  ZaldeVan "+ licenserVersion + " (" + licenseDataMap.get("CreationDateValidator") + ")");
        logger.info("  (c) Copyright Examplesoft " + LicenseUtils.getToday("yyyy") + " all rights reserved.");
        logger.info();
        logger.info("-------------------------------------------------------------  ");
        logger.info();
        
        logger.info("  ClientId: "+licenseDataMap.get("ClientId"));
        
        Iterator<String> iterator = validatorClazzMap.keySet().iterator();
        
        while (iterator.hasNext()) {
            String key = iterator.next();
            
            String value = validatorClazzMap.get(key);
            // 출력되는 도메인 정보에서 기본 제외 도메인 목록은 표시하지 않음
            if ("DomainValidator".equals(key))
                value =  value.replace("," + LicenseConfig.DEFAULT_DOMAINS,"");

            // Drops the suffix from the label, so "CreationDateValidator" prints as
            // "CreationDate".
            logger.info("  " + key.replace("Validator", "") + ": " + value);
        }
        
        logger.info();
        logger.info("  Licensed to "+licenseDataMap.get("ClientId"));
        logger.info();
        logger.info("#############################################################   ");
        logger.info();
    }
    
    /**
     * 배너 출력
     */
    private void displayBanner() {
        // ClassPathResource.getFile only works when the banner lies on the file system. Inside a
        // jar it throws, and the catch logs an empty line instead.
        Resource resource = new ClassPathResource("banner/banner.txt");
        
        FileReader fileReader = null;
        BufferedReader br = null;
        
        try {
        
            fileReader = new FileReader(resource.getFile());
            br = new BufferedReader(fileReader);
            
            String line = null;
            
            while ((line = br.readLine()) != null) {
                logger.info(line);
            }
        } catch (Exception e) {
          logger.info("");
        } finally {
            try { if(br != null) br.close(); } catch (IOException e) {}
            try { if(fileReader != null) fileReader.close(); } catch (IOException e) {}
        }
    }
    
    /**
     * 라이센스 정보를 전송하고 응답이 false인 경우 예외 발생
     */
    private void sendLicenseInfo() {
        
        logger.debug("==== SEND LICENSE INFO - START ====");
                    
        String url = LicenseUtils.getProperty("zaldevan.license.checker.url");
        // A configured property overrides the built-in checker URL.
        if (url == null) url = LicenseConfig.CHECKER_URL;
        
        logger.debug(" URL: " + url);

        // The 3000 ms value is applied to the connect timeout, the socket read timeout and the
        // socket SO timeout.
        int timeout=3000;
        HttpPost httpPost = new HttpPost(url);
        
        RequestConfig requestConfig = RequestConfig.custom()
            .setConnectTimeout(timeout)
            .setSocketTimeout(timeout)
            .build();
        
        final SocketConfig socketConfig = SocketConfig.custom()
            .setSoTimeout(timeout)
            .build();
        
        final CloseableHttpClient httpClient = HttpClients.custom()
            .setDefaultRequestConfig(requestConfig)
            .setDefaultSocketConfig(socketConfig)
            .build();

        httpPost.setConfig(requestConfig);
                
        HttpResponse httpResponse = null;
        String result = "";

        try {
        
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
    
            // Every decrypted entry is sent as a UTF-8 URL-encoded form field, including the
            // validator entries.
            Iterator<String> iterator = licenseDataMap.keySet().iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                nvps.add(new BasicNameValuePair(key, licenseDataMap.get(key)));
            }

            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

            httpResponse= httpClient.execute(httpPost);

            InputStream content = httpResponse.getEntity().getContent();
            // The "\\A" delimiter makes the whole body one token; an empty body leaves result as
            // "".
            Scanner s = new java.util.Scanner(content).useDelimiter("\\A");
            if (s.hasNext())
              result = s.next();            

            // The status code is only logged, and the decision below never consults it.
            final int statusCode = httpResponse.getStatusLine().getStatusCode();
            
            for(NameValuePair nameValuePair : nvps) {
                 logger.debug(" {}: {}", nameValuePair.getName(), nameValuePair.getValue());
            }
            
            logger.debug(" HTTP_STATUS_CODE: {} ({})", statusCode+"", url);
        
        } catch (Exception e) {
            // Network errors and timeouts are swallowed. result then stays "", so an unreachable
            // checker does not reject the license.
            logger.debug(" exception: "+e.getMessage());
        }
        
        // Only a body exactly equal to "false" rejects; the comparison is case-sensitive, and
        // trailing whitespace makes it pass.
        if ("false".equals(result))
            throw new ZaldevanLicenseException("License is not up to date.");
        else 
            logger.debug("==== SEND LICENSE INFO - END ====");
    }
    
    /**
     * 공개키객체 생성
     */
    private PublicKey getPubKey() { 
        InputStream in = null;
        ObjectInputStream ois = null;
        PublicKey pubKey = null;
        // Reads a serialized PublicKey from the classpath. Any failure is printed and leaves the
        // return value null.
        try {
            in = super.getClass().getResourceAsStream(RESOURCE_PATH);             
            ois = new ObjectInputStream(in);
            pubKey = (PublicKey) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if(in != null) in.close(); } catch (Exception e1) {}
            try { if(ois != null) ois.close(); } catch (Exception e1) {}
        }
        
        return pubKey;
    }
}
