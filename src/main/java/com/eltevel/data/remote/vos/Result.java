/*
 * Common base for polymorphic results. Jackson writes and reads a "@class" property that holds a
 * logical name, and maps that name to one of the subtypes listed below. By default Jackson rejects
 * input whose "@class" is missing or names a type that is not registered.
 */
package com.eltevel.data.remote.vos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.eltevel.data.remote.vos.forXMPP.MessageVO;

/**
 * 实体结果基类
 * JsonParse使用多态解析，故必须有该注解来进行判解析的结果实体类型
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({
        // The names here are what "@class" carries and need not match the class name:
        // "CheckInResult" maps to SignInResult. A Result subclass must be registered, here or on
        // the mapper, before it can be read back as Result.
        @JsonSubTypes.Type(name = "OrganizeGroupResult",value = OrganizeGroupResult.class),
        @JsonSubTypes.Type(name = "ConversationResult",value = ConversationResult.class),
        @JsonSubTypes.Type(name = "GroupPersonVerifyResult",value = GroupPersonVerifyResult.class),
        @JsonSubTypes.Type(name = "IncrementalUpdateVO",value = IncrementalUpdateVO.class),
        @JsonSubTypes.Type(name = "MessageResult",value = MessageResult.class),
        @JsonSubTypes.Type(name = "LibResult",value = LibResult.class),
        @JsonSubTypes.Type(name = "FileLinkResult",value = FileLinkResult.class),
        @JsonSubTypes.Type(name = "ScheduleResult",value = ScheduleResult.class),
        @JsonSubTypes.Type(name = "CheckInResult",value = SignInResult.class),
        @JsonSubTypes.Type(name = "FileResult",value = FileResult.class),
        @JsonSubTypes.Type(name = "KeyValueResult",value = KeyValueResult.class),
        @JsonSubTypes.Type(name = "MessageVO",value = MessageVO.class)
        })

@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY ,
              use =  JsonTypeInfo.Id.NAME,
              property = "@class")
public class Result {

}
