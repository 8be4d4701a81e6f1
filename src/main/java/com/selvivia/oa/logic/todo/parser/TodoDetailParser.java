package com.selvivia.oa.logic.todo.parser;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Xml;

import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.logic.parser.JsonParser;
import com.selvivia.oa.logic.todo.model.ApplicantInfo;
import com.selvivia.oa.logic.todo.model.ApproveInfo;
import com.selvivia.oa.logic.todo.model.AttachInfo;
import com.selvivia.oa.logic.todo.model.DocumentInfo;
import com.selvivia.oa.logic.todo.model.FormInfo;
import com.selvivia.oa.logic.todo.model.FormInfo.FormType;
import com.selvivia.oa.logic.todo.model.OperationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** 解析待办事宜基本信息 **/
public class TodoDetailParser extends JsonParser {
	/**
	 * The approval record currently open. It is replaced at each xmlcom start, filled by the child
	 * text callbacks and appended to the list at the xmlcom end.
	 */
	ApproveInfo approveInfo;
	/**
	 * The form item currently open. Every form element type replaces it at its start, sets its
	 * text at its close and appends it to the list at its end.
	 */
	FormInfo formInfo;
	/**
	 * The attachment currently open between an Attach start and end; the text callback for the
	 * same element writes into it.
	 */
	AttachInfo attachInfo;
	@Override
	public void parseResponse(InfoResult infoResult, String result) {
		// Success is set before any parsing, so it stays true even when the catch below swallows a
		// failure; the caller then sees success with no extra object.
		infoResult.setSuccess(true);
		try {
			if (infoResult.isSuccess()) {
				// Literal newlines in attribute values would be turned into spaces by XML
				// attribute normalization. The character reference survives that step and is
				// decoded back into a newline, so multi-line attribute values and element text
				// keep their line breaks. A newline between the attributes of a tag (followed by
				// whole quoted values only, up to the tag's '>') stays as it is, since a
				// reference there is not XML.
				result=result.replaceAll("\n(?![^<>'\"]*+(?:'[^'<>]*+'[^<>'\"]*+|\"[^\"<>]*+\"[^<>'\"]*+)*+>)", "&#xA;");
				// Each extractor scans the whole escaped string again on its own. The form, attach
				// and detail-url extractors all cut the same content div and parse it three times,
				// each reacting only to the tags it registered, since android.sax skips undeclared
				// elements. A block that is absent gives null for that part.
				DocumentInfo docInfo = new DocumentInfo();
				docInfo.setOperationInfos(parseOperation(result));
				docInfo.setApplicantInfo(parseApplicant(result));
				docInfo.setApproveInfos(parseApprove(result));
				docInfo.setFormInfos(parseForm(result));
				docInfo.setAttachInfos(parseAttach(result));
				docInfo.setDetailUrl(parseDetailUrl(result));
				// This is reached only when all six extractors returned without throwing.
				infoResult.setExtraObj(docInfo);
			}
		} catch (Exception e) {
			// Any parse or attribute failure ends up here, so no partial DocumentInfo is stored.
			e.printStackTrace();
		}
	}
	
	/**
	 * start and end are joined into a regex, and the lazy group stops at the first end text after
	 * each start, so a block is cut at the first closing div after its opening tag. Every match,
	 * tags included, is appended in order. The result is "" when nothing matches, which the
	 * callers treat as the block being absent.
	 */
	private String match(String result,String start,String end){
		Pattern pattern=Pattern.compile(start+"([\\s\\S]*?)"+end);
		Matcher matcher=pattern.matcher(result);
		StringBuilder builder=new StringBuilder();
		while(matcher.find()){
			builder.append(matcher.group());
		}
		return builder.toString();
	}
	
	private List<OperationInfo> parseOperation(String result)throws SAXException{
		// The opening tag must match character for character, single quotes included, or the block
		// counts as absent.
		String operation=match(result, "<div id='operation'>", "</div>");
		List<OperationInfo> operationInfos=null;
		if(!TextUtils.isEmpty(operation)){
			// The root name must equal the fragment's outermost tag, which match always makes the
			// div itself.
			RootElement rootElement=new RootElement("div");
			operationInfos=new ArrayList<OperationInfo>();
			final List<OperationInfo> list=operationInfos;
			Element buttonEl=rootElement.getChild("button");
			if(buttonEl!=null){
				// Each button start builds one OperationInfo from attributes alone. end does
				// nothing, so text inside a button is ignored.
				buttonEl.setElementListener(new ElementListener() {
					@Override
					public void start(Attributes attributes) {
						OperationInfo operationInfo=new OperationInfo(); 
						/*为字符串去掉空格*/
						int index=attributes.getIndex("id");
						// getIndex gives -1 for a missing attribute and getValue(-1) gives null
						// per the SAX Attributes contract, so a button without id, or without url
						// below, throws on trim and aborts the whole response.
						String value=attributes.getValue(index).trim();
						operationInfo.setOpertionType(value);
						operationInfo.setOpUrl(attributes.getValue(attributes.getIndex("url")).trim());
						// hidden is optional. A null or empty value skips trim, and only the
						// lowercase "yes" counts: " yes " gives true, while "Yes" or a missing
						// attribute gives false.
						String hiddenStr=attributes.getValue(attributes.getIndex("hidden"));
						if (!TextUtils.isEmpty(hiddenStr)) {
							hiddenStr=hiddenStr.trim();
						}
						operationInfo.setHidden("yes".equals(hiddenStr));
						String needAddressStr=attributes.getValue(attributes.getIndex("needAddress"));
						if(!TextUtils.isEmpty(needAddressStr)) {
							needAddressStr=needAddressStr.trim();
						}
						// Same rule as hidden: the flag is true only for a trimmed lowercase
						// "yes".
						operationInfo.setNeedAddress("yes".equals(needAddressStr));
						list.add(operationInfo);
					}
					
					@Override
					public void end() {
					}
				});
			}
			// Xml.parse runs synchronously, so every callback has fired and the list is complete
			// before the method returns.
			Xml.parse(operation, rootElement.getContentHandler());
		}
		// Null means there was no operation div, and an empty list means the div held no button.
		return operationInfos;
	}
	
	private List<ApproveInfo> parseApprove(String result)throws SAXException{
		String approve=match(result, "<div id='approveinfo'>", "</div>");
		List<ApproveInfo> approveInfos=null;
		if (!TextUtils.isEmpty(approve)) {
			RootElement root=new RootElement("div");
			approveInfos=new ArrayList<ApproveInfo>();
			Element xmlcomEl=root.getChild("xmlcom");
			final List<ApproveInfo> list=approveInfos;
			// One ApproveInfo per xmlcom element, appended when its closing tag is reached. Child
			// tags such as date are recognized only when nested inside xmlcom.
			xmlcomEl.setElementListener(new ElementListener() {
				@Override
				public void start(Attributes attributes) {
					approveInfo=new ApproveInfo();
				}
				
				@Override
				public void end() {
					list.add(approveInfo);
				}
			});
			// Text bodies are stored untrimmed, unlike attribute values. Newlines escaped in
			// parseResponse come back here as real line breaks.
			xmlcomEl.getChild("date").setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					approveInfo.setDate(body);
				}
			});
			xmlcomEl.getChild("curnodename").setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					approveInfo.setCurnodename(body);
				}
			});
			xmlcomEl.getChild("nodename").setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					approveInfo.setNodename(body);
				}
			});
			xmlcomEl.getChild("actionname").setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					approveInfo.setActionname(body);
				}
			});
			xmlcomEl.getChild("comments").setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					approveInfo.setComments(body);
				}
			});
			Xml.parse(approve,root.getContentHandler());
		}
		// Null when the approveinfo div is missing, otherwise the records in document order.
		return approveInfos;
	}
	
	private ApplicantInfo parseApplicant(String result)throws SAXException{
		String applicant=match(result, "<div id='applierInfo'>", "</div>");
		ApplicantInfo applicantInfo=null;
		if (!TextUtils.isEmpty(applicant)) {
			RootElement rootElement=new RootElement("div");
			// The object is created as soon as the div exists and is returned even if none of the
			// child tags appear, leaving its fields unset.
			applicantInfo=new ApplicantInfo();
			final ApplicantInfo info=applicantInfo;
			// The child tags must sit directly under the div. A repeated tag overwrites the
			// earlier value, so the last one wins.
			rootElement.getChild("name").setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					info.setName(body);
				}
			});
			rootElement.getChild("employeeid").setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					info.setEmployeeid(body);
				}
			});
			// The title tag fills the job field.
			rootElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					info.setJob(body);
				}
			});
			rootElement.getChild("dept").setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					info.setDept(body);
				}
			});
			rootElement.getChild("appdate").setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					info.setAppdate(body);
				}
			});
			rootElement.getChild("mobile").setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					info.setMobile(body);
				}
			});
			Xml.parse(applicant, rootElement.getContentHandler());
		}
		return applicantInfo;
	}
	
	/*解析流程表单*/
	private List<FormInfo> parseForm(String result)throws SAXException{
		// This is the same content div that parseAttach and parseDetailUrl cut again for their own
		// tags.
		String form=match(result, "<div id='content'>", "</div>");
		List<FormInfo> formInfos=null;
		if (!TextUtils.isEmpty(form)) {
			RootElement rootElement=new RootElement("div");
			formInfos=new ArrayList<FormInfo>();
			final List<FormInfo> list=formInfos;
			//editText
			Element editTextEl=rootElement.getChild("editText");
			// Tag names match case-sensitively, so this type is recognized only under the
			// lowercase spelling "editText", while the other types start with a capital.
			editTextEl.setElementListener(new ElementListener() {
				@Override
				public void start(Attributes attributes) {
					formInfo=new FormInfo();
					formInfo.setFormType(FormType.EDITTEXT);
					int index=attributes.getIndex("name");
					String name=attributes.getValue(index).trim();
					formInfo.setName(name);
					index=attributes.getIndex("value");
					String value=attributes.getValue(index).trim();
					formInfo.setValue(value);
					// inputValue starts as a copy of the trimmed value attribute.
					formInfo.setInputValue(attributes.getValue(index).trim());
					index=attributes.getIndex("readonly");
					String readonly=attributes.getValue(index).trim();
					// readonly needs exactly "true", while Boolean.parseBoolean ignores case. So
					// with both attributes set to "TRUE", required becomes true and readonly stays
					// false.
					formInfo.setReadOnly("true".equals(readonly));
					index=attributes.getIndex("required");
					String required=attributes.getValue(index).trim();
					formInfo.setRequired(Boolean.parseBoolean(required));
				}
				
				@Override
				public void end() {
					// Items of all types share one list in document order, so its order is the
					// form's display order.
					list.add(formInfo);
				}
			});
			editTextEl.setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					formInfo.setText(body);
				}
			});
			//textview
			Element textViewEl=rootElement.getChild("TextView");
			textViewEl.setElementListener(new ElementListener() {
				@Override
				public void start(Attributes attributes) {
					// TextView reads only the value attribute, so name, readonly and required keep
					// FormInfo's defaults, and only value must be present.
					formInfo=new FormInfo();
					formInfo.setFormType(FormType.TEXTVIEW);
					int index=attributes.getIndex("value");
					String value=attributes.getValue(index).trim();
					formInfo.setValue(value);
				}
				
				@Override
				public void end() {
					list.add(formInfo);
				}
			});
			textViewEl.setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					formInfo.setText(body);
				}
			});
			//radiogroup
			Element radioGroupEl=rootElement.getChild("RadioGroup");
			radioGroupEl.setElementListener(new ElementListener() {
				@Override
				public void start(Attributes attributes) {
					formInfo=new FormInfo();
					formInfo.setFormType(FormType.RADIOGROUP);
					int index=attributes.getIndex("name");
					String name=attributes.getValue(index).trim();
					formInfo.setName(name);
					index=attributes.getIndex("value");
					String value=attributes.getValue(index).trim();
					formInfo.setValue(value);
					formInfo.setInputValue(attributes.getValue(index).trim());
					// opt is read only for RadioGroup, CheckBox and ComboBox. Like every attribute
					// read with trim here, leaving it out throws and aborts the whole response.
					index=attributes.getIndex("opt");
					String opt=attributes.getValue(index).trim();
					formInfo.setOpt(opt);
					index=attributes.getIndex("readonly");
					String readonly=attributes.getValue(index).trim();
					formInfo.setReadOnly("true".equals(readonly));
					index=attributes.getIndex("required");
					String required=attributes.getValue(index).trim();
					formInfo.setRequired(Boolean.parseBoolean(required));
				}
				
				@Override
				public void end() {
					list.add(formInfo);
				}
			});
			radioGroupEl.setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					formInfo.setText(body);
				}
			});	
			//checkbox
			Element checkBoxEl=rootElement.getChild("CheckBox");
			checkBoxEl.setElementListener(new ElementListener() {
				@Override
				public void start(Attributes attributes) {
					formInfo=new FormInfo();
					formInfo.setFormType(FormType.CHECKBOX);
					int index=attributes.getIndex("name");
					String name=attributes.getValue(index).trim();
					formInfo.setName(name);
					index=attributes.getIndex("value");
					String value=attributes.getValue(index).trim();
					formInfo.setValue(value);
					formInfo.setInputValue(attributes.getValue(index).trim());
					index=attributes.getIndex("opt");
					String opt=attributes.getValue(index).trim();
					formInfo.setOpt(opt);
					index=attributes.getIndex("readonly");
					String readonly=attributes.getValue(index).trim();
					formInfo.setReadOnly("true".equals(readonly));
					index=attributes.getIndex("required");
					String required=attributes.getValue(index).trim();
					formInfo.setRequired(Boolean.parseBoolean(required));
				}
				
				@Override
				public void end() {
					list.add(formInfo);
				}
			});
			checkBoxEl.setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					formInfo.setText(body);
				}
			});
			//combobox
			Element comboBoxEl=rootElement.getChild("ComboBox");
			comboBoxEl.setElementListener(new ElementListener() {
				@Override
				public void start(Attributes attributes) {
					formInfo=new FormInfo();
					formInfo.setFormType(FormType.COMBOBOX);
					int index=attributes.getIndex("name");
					String name=attributes.getValue(index).trim();
					formInfo.setName(name);
					index=attributes.getIndex("value");
					String value=attributes.getValue(index).trim();
					formInfo.setValue(value);
					formInfo.setInputValue(attributes.getValue(index).trim());
					index=attributes.getIndex("opt");
					String opt=attributes.getValue(index).trim();
					formInfo.setOpt(opt);
					index=attributes.getIndex("readonly");
					String readonly=attributes.getValue(index).trim();
					formInfo.setReadOnly("true".equals(readonly));
					index=attributes.getIndex("required");
					String required=attributes.getValue(index).trim();
					formInfo.setRequired(Boolean.parseBoolean(required));
				}
				
				@Override
				public void end() {
					list.add(formInfo);
				}
			});
			comboBoxEl.setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					formInfo.setText(body);
				}
			});
			//datepicker
			Element datePickerEl=rootElement.getChild("DatePicker");
			datePickerEl.setElementListener(new ElementListener() {
				@Override
				public void start(Attributes attributes) {
					formInfo=new FormInfo();
					// DatePicker and TimePicker read the same attributes as editText, with no opt.
					formInfo.setFormType(FormType.DATEPICKER);
					int index=attributes.getIndex("name");
					String name=attributes.getValue(index).trim();
					formInfo.setName(name);
					index=attributes.getIndex("value");
					String value=attributes.getValue(index).trim();
					formInfo.setValue(value);
					formInfo.setInputValue(attributes.getValue(index).trim());
					index=attributes.getIndex("readonly");
					String readonly=attributes.getValue(index).trim();
					formInfo.setReadOnly("true".equals(readonly));
					index=attributes.getIndex("required");
					String required=attributes.getValue(index).trim();
					formInfo.setRequired(Boolean.parseBoolean(required));
				}
				
				@Override
				public void end() {
					list.add(formInfo);
				}
			});
			datePickerEl.setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					formInfo.setText(body);
				}
			});
			//timepicker
			Element timePickerEl=rootElement.getChild("TimePicker");
			timePickerEl.setElementListener(new ElementListener() {
				@Override
				public void start(Attributes attributes) {
					formInfo=new FormInfo();
					formInfo.setFormType(FormType.TIMEPICKER);
					int index=attributes.getIndex("name");
					String name=attributes.getValue(index).trim();
					formInfo.setName(name);
					index=attributes.getIndex("value");
					String value=attributes.getValue(index).trim();
					formInfo.setValue(value);
					formInfo.setInputValue(attributes.getValue(index).trim());
					index=attributes.getIndex("readonly");
					String readonly=attributes.getValue(index).trim();
					formInfo.setReadOnly("true".equals(readonly));
					index=attributes.getIndex("required");
					String required=attributes.getValue(index).trim();
					formInfo.setRequired(Boolean.parseBoolean(required));
				}
				
				@Override
				public void end() {
					list.add(formInfo);
				}
			});
			timePickerEl.setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					formInfo.setText(body);
				}
			});
			//textarea
			Element textAreaEl=rootElement.getChild("TextArea");
			textAreaEl.setElementListener(new ElementListener() {
				@Override
				public void start(Attributes attributes) {
					formInfo=new FormInfo();
					formInfo.setFormType(FormType.TEXTAREA);
					int index=attributes.getIndex("name");
					String name=attributes.getValue(index).trim();
					formInfo.setName(name);
					index=attributes.getIndex("value");
					String value=attributes.getValue(index).trim();
					formInfo.setValue(value);
					formInfo.setInputValue(attributes.getValue(index).trim());
					index=attributes.getIndex("readonly");
					String readonly=attributes.getValue(index).trim();
					formInfo.setReadOnly("true".equals(readonly));
					index=attributes.getIndex("required");
					String required=attributes.getValue(index).trim();
					formInfo.setRequired(Boolean.parseBoolean(required));
				}
				
				@Override
				public void end() {
					list.add(formInfo);
				}
			});
			textAreaEl.setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					formInfo.setText(body);
				}
			});
			//imageview
			Element imageViewEl=rootElement.getChild("ImageView");
			imageViewEl.setElementListener(new ElementListener() {
				@Override
				public void start(Attributes attributes) {
					formInfo=new FormInfo();
					// ImageView sets value but not inputValue, unlike the other input types.
					formInfo.setFormType(FormType.IMAGEVIEW);
					int index=attributes.getIndex("name");
					String name=attributes.getValue(index).trim();
					formInfo.setName(name);
					index=attributes.getIndex("value");
					String value=attributes.getValue(index).trim();
					formInfo.setValue(value);
					index=attributes.getIndex("readonly");
					String readonly=attributes.getValue(index).trim();
					formInfo.setReadOnly("true".equals(readonly));
					index=attributes.getIndex("required");
					String required=attributes.getValue(index).trim();
					formInfo.setRequired(Boolean.parseBoolean(required));
				}
				
				@Override
				public void end() {
					list.add(formInfo);
				}
			});
			imageViewEl.setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					formInfo.setText(body);
				}
			});
			Xml.parse(form, rootElement.getContentHandler());
		}
		// Null when the content div is missing, otherwise possibly empty.
		return formInfos;
	}
	
	private  List<AttachInfo> parseAttach(String result) throws SAXException{
		String attach=match(result, "<div id='content'>", "</div>");
		List<AttachInfo> attachInfos=null;
		if (!TextUtils.isEmpty(attach)) {
			RootElement rootElement=new RootElement("div");
			attachInfos=new ArrayList<AttachInfo>();
			final List<AttachInfo> list=attachInfos;
			// Attachments count only as Attach elements inside an Attachs wrapper directly under
			// the div.
			Element attachsEl=rootElement.getChild("Attachs");
			if (attachsEl!=null) {
				attachsEl.getChild("Attach").setElementListener(new ElementListener() {
					@Override
					public void start(Attributes attributes) {
						// Both name and url are required, since a missing one makes trim throw.
						attachInfo=new AttachInfo();
						int index=attributes.getIndex("name");
						String name=attributes.getValue(index).trim();
						attachInfo.setName(name);
						index=attributes.getIndex("url");
						String value=attributes.getValue(index).trim();
						attachInfo.setUrl(value);
					}
					
					@Override
					public void end() {
						list.add(attachInfo);
					}
				});
				// getChild returns the element already created for that name, so this text
				// listener and the element listener above sit on the same Attach element.
				attachsEl.getChild("Attach").setEndTextElementListener(new EndTextElementListener() {
					
					@Override
					public void end(String body) {
						attachInfo.setText(body);
					}
				});
			}
			Xml.parse(attach, rootElement.getContentHandler());
		}
		// Null when there is no content div, and an empty list when it has no Attachs.
		return attachInfos;
	}
	
	private String parseDetailUrl(String result) throws SAXException{
		String content=match(result, "<div id='content'>", "</div>");
		String detailUrl=null;
		if (!TextUtils.isEmpty(content)) {
			RootElement rootElement=new RootElement("div");
			final StringBuilder urls=new StringBuilder();
			// Only the start tag matters. Each DetailUrl's trimmed url attribute is appended with
			// no separator, so urls "a" and "b" give "ab".
			rootElement.getChild("DetailUrl").setStartElementListener(new StartElementListener() {
				
				@Override
				public void start(Attributes attributes) {
					int index=attributes.getIndex("url");
					urls.append(attributes.getValue(index).trim());
				}
			});
			Xml.parse(content, rootElement.getContentHandler());
			// "" when the content div has no DetailUrl tag, as opposed to null when the div itself
			// is missing.
			detailUrl=urls.toString();
		}
		return detailUrl;
	}
}
